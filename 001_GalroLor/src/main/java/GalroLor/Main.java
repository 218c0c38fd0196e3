/*
 * Acts as the Bukkit plugin entry point that wires the PacketEvents-based login checks. onLoad
 * builds and loads the PacketEvents API. onEnable then reads config, creates the two thread pools
 * the listeners share, and initialises HPV with the expected host and port, CRC and FastPass. It
 * then registers the packet listeners, the session listener and the command, and schedules
 * AccountGuard and MojangAPI cleanup every 15 minutes. PacketEvents is initialised only after all
 * of this. onDisable saves FastPass, terminates PacketEvents and stops both pools.
 */
package GalroLor;

import GalroLor.Commands.FastPassCommand;
import GalroLor.EventListeners.HandshakeListener;
import GalroLor.EventListeners.LoginStartListener;
import GalroLor.EventListeners.PlayerSessionListener;
import GalroLor.NetworkUtils.AccountGuard;
import GalroLor.NetworkUtils.CRC;
import GalroLor.NetworkUtils.FastPass;
import GalroLor.NetworkUtils.HPV;
import GalroLor.NetworkUtils.MojangAPI;

import com.github.retrooper.packetevents.PacketEvents;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutor;
    private HandshakeListener handshakeListener;
    private LoginStartListener loginStartListener;

    @Override
    public void onLoad() {
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();

        executor = createAdaptiveThreadPool();
        scheduledExecutor = createScheduledExecutor();

        //HPV.init
        String expectedHost = getConfig().getString("expected-host");
        if (expectedHost == null || expectedHost.isEmpty() || expectedHost.equalsIgnoreCase("localhost")) {
            String serverIp = getServer().getIp();
            expectedHost = serverIp.isEmpty() ? "127.0.0.1" : serverIp;
        }

        int expectedPort = getConfig().getInt("expected-port");
        // getInt returns 0 for a missing key, so an absent or non-positive port falls back to the
        // server's own port.
        if (expectedPort <= 0) {
            expectedPort = getServer().getPort();
        }
        HPV.init(expectedHost, expectedPort, getLogger());

        //Init Listeners
        handshakeListener = new HandshakeListener(executor, scheduledExecutor);
        loginStartListener = new LoginStartListener(getLogger(), scheduledExecutor, executor);
        CRC.init(getLogger());


        // Create the plugin data folder BEFORE FastPass load
        File dataFolder = getDataFolder();
        // A failed mkdirs is only logged, and FastPass.load still runs against the folder.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            getLogger().severe("Failed to create plugin data folder: " + dataFolder.getAbsolutePath());
        }

        getLogger().info("Initialising FastPass system (folder: " + dataFolder.getAbsolutePath() + ")");

        // Load FastPass
        try {
            FastPass.load(dataFolder);
            getLogger().info("FastPass successfully loaded and initialised");
        } catch (IOException e) {
            getLogger().severe("FastPass failed to initialise: " + e.getMessage());
        }

        //Register listeners
        PacketEvents.getAPI().getEventManager().registerListener(handshakeListener);
        PacketEvents.getAPI().getEventManager().registerListener(loginStartListener);
        getServer().getPluginManager().registerEvents(new PlayerSessionListener(getLogger()), this);

        getCommand("GalroLor").setExecutor(new FastPassCommand());

        // Start account guard and MojangAPI cleanup task
        scheduledExecutor.scheduleAtFixedRate(() -> {
            AccountGuard.cleanup(getLogger());
            MojangAPI.cleanup();
        }, 15, 15, TimeUnit.MINUTES);


        // Init comes after every listener is registered, so no packet is handled before the
        // listeners exist.
        PacketEvents.getAPI().init();
    }

    @Override
    public void onDisable() {
        try {
            // FastPass is saved before the pools are shut down. Any exception is logged so
            // PacketEvents and the executors are still stopped.
            FastPass.save();
            getLogger().info("FastPass saved successfully");
        } catch (Exception e) {
            getLogger().severe("Failed to save FastPass: " + e.getMessage());
        }

        PacketEvents.getAPI().terminate();

        // shutdownNow interrupts running tasks and drops queued ones, so unfinished checks are
        // abandoned on disable.
        if (executor != null) executor.shutdownNow();
        if (scheduledExecutor != null) scheduledExecutor.shutdownNow();
    }

    private ExecutorService createAdaptiveThreadPool() {
        int cores = Runtime.getRuntime().availableProcessors();
        // With 8 cores the pool is 8 core and 16 max threads; with 1 core it is 1 and 3. Threads
        // beyond the core count are only created once the 1000-slot queue is full. After that,
        // further tasks are rejected with RejectedExecutionException.
        int maxThreads = Math.max(cores + 2, cores * 2);
        return new ThreadPoolExecutor(
                cores, maxThreads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000)
        );
    }

    private ScheduledExecutorService createScheduledExecutor() {
        int cores = Runtime.getRuntime().availableProcessors();
        // The pool keeps at least 2 scheduler threads even on a single-core machine.
        int poolSize = Math.max(cores, 2);
        return Executors.newScheduledThreadPool(poolSize);
    }
}
