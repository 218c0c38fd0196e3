// Stand-in for PacketEvents' event manager: listeners called by priority on the connection's thread.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    public void callEvent(PacketReceiveEvent event) {
        for (PacketListenerAbstract listener : listeners) {
            try {
                listener.onPacketReceive(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
