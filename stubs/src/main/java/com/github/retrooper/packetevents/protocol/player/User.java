// Stand-in for PacketEvents' User: one client's TCP connection to the stand-in server.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class User {
    private final Server server;
    private final Socket socket;
    private final OutputStream out;
    private volatile int state = PacketType.HANDSHAKING;
    /**
     * This stub never sets the version or state from the handshake; PacketEvents tracks both
     * itself, while here callers must use setClientVersion and setState.
     */
    private volatile ClientVersion clientVersion = new ClientVersion(-1);
    private volatile Player player;

    public User(Server server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public InetSocketAddress getAddress() { return (InetSocketAddress) socket.getRemoteSocketAddress(); }
    public ClientVersion getClientVersion() { return clientVersion; }
    public void setClientVersion(ClientVersion version) { clientVersion = version; }
    public void setState(int state) { this.state = state; }
    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }

    public void sendPacket(PacketWrapper packet) {
        try {
            synchronized (out) {
                PacketWrapper.writeFrame(out, packet.encode());
            }
        } catch (IOException e) {
            closeConnection();
        }
    }

    public void closeConnection() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Handles the packet as if it had arrived: the listeners first, then the server. */
    public void receivePacket(PacketWrapper packet) {
        receive(packet.encode());
    }

    /** Reads packets until the socket closes, then tells the server. */
    public void run() {
        try (InputStream in = socket.getInputStream()) {
            while (true) receive(PacketWrapper.readFrame(in));
        } catch (Exception e) {
            // the connection ended or sent a packet the server cannot read
        } finally {
            closeConnection();
            server.disconnected(this);
        }
    }

    private void receive(byte[] packet) {
        PacketWrapper reader = new PacketWrapper(packet);
        PacketType type = PacketType.of(state, reader.readVarInt());
        if (type == null) {
            closeConnection();
            return;
        }
        PacketReceiveEvent event = new PacketReceiveEvent(this, type, Arrays.copyOfRange(packet, packet.length - reader.remaining(), packet.length));
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null) api.getEventManager().callEvent(event);
        if (!event.isCancelled()) server.handle(event);
    }
}
