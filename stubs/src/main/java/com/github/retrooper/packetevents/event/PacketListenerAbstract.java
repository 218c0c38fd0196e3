// Stand-in for PacketEvents' listener base class.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketReceive(PacketReceiveEvent event) {
    }
}
