// Stand-in for PacketEvents' handshake wrapper: protocol, address, port, intention.
package com.github.retrooper.packetevents.wrapper.handshaking.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperHandshakingClientHandshake extends PacketWrapper {
    /**
     * The dialled address is read and dropped, while PacketEvents keeps it for getServerAddress.
     */
    private final int protocolVersion, serverPort, intentionId;

    public WrapperHandshakingClientHandshake(PacketReceiveEvent event) {
        super(event);
        protocolVersion = readVarInt();
        readString(); // the address the client dialled
        serverPort = readUnsignedShort();
        intentionId = readVarInt();
        requireEnd();
    }

    public WrapperHandshakingClientHandshake(int protocolVersion, String serverAddress, int serverPort, int intentionId) {
        super(0x00);
        this.protocolVersion = protocolVersion;
        this.serverPort = serverPort;
        this.intentionId = intentionId;
        writeVarInt(protocolVersion).writeString(serverAddress).writeShort(serverPort).writeVarInt(intentionId);
    }

    public int getProtocolVersion() { return protocolVersion; }
    public int getServerPort() { return serverPort; }

    /** Null for an id that names no intention. */
    public ConnectionIntention getIntention() {
        return intentionId >= 1 && intentionId <= 3 ? ConnectionIntention.values()[intentionId - 1] : null;
    }

    public enum ConnectionIntention {
        STATUS, LOGIN, TRANSFER
    }
}
