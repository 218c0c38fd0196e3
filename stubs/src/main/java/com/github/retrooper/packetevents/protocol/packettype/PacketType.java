// Stand-in for PacketEvents' packet types: the handshake, status, login and the stand-in's own play packets.
package com.github.retrooper.packetevents.protocol.packettype;

import java.util.ArrayList;
import java.util.List;

public final class PacketType {
    public static final int HANDSHAKING = 0, STATUS = 1, LOGIN = 2, PLAY = 3;
    private static final List<PacketType> ALL = new ArrayList<>();

    private final int state, id;

    private PacketType(int state, int id) {
        this.state = state;
        this.id = id;
        ALL.add(this);
    }

    public static PacketType of(int state, int id) {
        for (PacketType type : ALL) {
            if (type.state == state && type.id == id) return type;
        }
        return null;
    }

    public static final class Handshaking {
        public static final class Client {
            public static final PacketType HANDSHAKE = new PacketType(HANDSHAKING, 0x00);
        }
    }

    public static final class Status {
        public static final class Client {
            public static final PacketType REQUEST = new PacketType(STATUS, 0x00);
            public static final PacketType PING = new PacketType(STATUS, 0x01);
        }
    }

    public static final class Login {
        public static final class Client {
            public static final PacketType LOGIN_START = new PacketType(LOGIN, 0x00);
        }
    }

    public static final class Play {
        public static final class Client {
            /**
             * Play ids are fixed here, while PacketEvents maps packet ids per client version.
             */
            public static final PacketType CHAT_COMMAND = new PacketType(PLAY, 0x00);
            public static final PacketType PLAYER_POSITION = new PacketType(PLAY, 0x01);
            public static final PacketType INTERACT_ENTITY = new PacketType(PLAY, 0x02);
        }
    }

    static {
        // loads the nested holders so that of() knows every type
        Object[] holders = {Handshaking.Client.HANDSHAKE, Status.Client.REQUEST, Login.Client.LOGIN_START, Play.Client.CHAT_COMMAND};
    }
}
