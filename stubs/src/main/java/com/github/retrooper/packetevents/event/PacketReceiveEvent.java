// Stand-in for PacketEvents' received-packet event: the packet's type, its bytes and its connection.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;

public class PacketReceiveEvent {
    private final User user;
    private final PacketType type;
    private volatile byte[] data;
    private volatile boolean cancelled;

    public PacketReceiveEvent(User user, PacketType type, byte[] data) {
        this.user = user;
        this.type = type;
        this.data = data;
    }

    public User getUser() { return user; }
    public PacketType getPacketType() { return type; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    /** The payload after the packet id; null once cleaned up. */
    public byte[] getData() { return data; }

    /** A copy that keeps its own bytes until cleanUp(). */
    @Override
    public PacketReceiveEvent clone() {
        return new PacketReceiveEvent(user, type, data.clone());
    }

    public void cleanUp() { data = null; }
}
