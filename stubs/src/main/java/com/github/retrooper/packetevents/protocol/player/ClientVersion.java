// Stand-in for PacketEvents' ClientVersion: the protocol number the client sent in its handshake.
package com.github.retrooper.packetevents.protocol.player;

public record ClientVersion(int protocolVersion) {
    public int getProtocolVersion() { return protocolVersion; }
}
