// Stand-in for the PacketEvents API: its life cycle and the listeners that see every received packet.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private boolean loaded, initialized;

    public void load() { loaded = true; }
    public void init() { initialized = true; }
    public boolean isLoaded() { return loaded; }
    public boolean isInitialized() { return initialized; }

    public void terminate() {
        initialized = false;
        eventManager.unregisterAllListeners();
    }

    public EventManager getEventManager() { return eventManager; }
}
