// Stand-in for PacketEvents' login-start wrapper: the player's name and, when sent, UUID.
package com.github.retrooper.packetevents.wrapper.login.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import java.util.UUID;

public class WrapperLoginClientLoginStart extends PacketWrapper {
    private final String username;
    private final UUID playerUUID;

    public WrapperLoginClientLoginStart(PacketReceiveEvent event) {
        super(event);
        username = readString();
        playerUUID = remaining() == 0 ? null : readUUID();
        requireEnd();
    }

    /** The signature data is not part of the stand-in's login start. */
    public WrapperLoginClientLoginStart(ClientVersion clientVersion, String username, Object signatureData, UUID playerUUID) {
        super(0x00);
        this.username = username;
        this.playerUUID = playerUUID;
        writeString(username);
        if (playerUUID != null) writeUUID(playerUUID);
    }

    public String getUsername() { return username; }
    public Optional<UUID> getPlayerUUID() { return Optional.ofNullable(playerUUID); }
}
