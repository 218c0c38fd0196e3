// Stand-in for Bukkit's scheduler: one main thread (50 ms a tick) for sync tasks and a pool for async ones.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private Thread mainThread;
    public final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> mainThread = new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The plugin argument is ignored, so null is accepted, whereas Bukkit rejects a null or
     * disabled plugin. Nothing is returned to cancel the task with.
     */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        try {
            main.schedule(guarded(task), delayTicks * 50, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the server has stopped
        }
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guarded(task));
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }
}
