// Stand-in for the PacketEvents API: its life cycle and the listeners that see every received packet.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();

    public void load() {
    }

    public void init() {
    }

    public void terminate() {
        eventManager.unregisterAllListeners();
    }

    public EventManager getEventManager() { return eventManager; }
}
