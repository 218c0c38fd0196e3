// Stand-in for PacketEvents' login disconnect: the reason as Adventure's JSON text.
package com.github.retrooper.packetevents.wrapper.login.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class WrapperLoginServerDisconnect extends PacketWrapper {
    public WrapperLoginServerDisconnect(Component reason) {
        super(0x00);
        writeString(GsonComponentSerializer.gson().serialize(reason));
    }
}
