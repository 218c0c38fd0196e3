// Stand-in for Bukkit's PluginManager: @EventHandler methods registered and called by event type.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Class<?> type, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, so a private @EventHandler is never called. Bukkit also
        // registers declared non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(method.getParameterTypes()[0], listener, method));
            }
        }
    }

    /** Every handler sees the event, cancelled or not; a cancelled event stays cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.type.isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        }
    }
}
