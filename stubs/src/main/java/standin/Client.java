// Stand-in for a Minecraft client: connects (optionally from a chosen loopback address), sends a
// handshake and a status request or login start, prints every packet it receives in plain words,
// then reads /command, move x y z, click <id>, hit <id> and quit from standard input.
package standin;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class Client implements Closeable {
    public static final int PROTOCOL = 769;
    /** Every packet received, in the words printed. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final OutputStream out;
    private volatile boolean play, statusMode;

    public Client(String from, String host, int port) throws IOException {
        socket = from == null ? new Socket(host, port) : new Socket(InetAddress.getByName(host), port, InetAddress.getByName(from), 0);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "Client reader");
        reader.setDaemon(true);
        reader.start();
    }

    public Client handshake(int protocol, String address, int port, int intention) throws IOException {
        return send(new WrapperHandshakingClientHandshake(protocol, address, port, intention));
    }

    public Client status() throws IOException {
        statusMode = true;
        return send(new PacketWrapper(0x00)).send(new PacketWrapper(0x01).writeLong(System.currentTimeMillis()));
    }

    public Client login(String name, UUID uuid) throws IOException {
        return send(new WrapperLoginClientLoginStart(null, name, null, uuid));
    }

    public Client command(String command) throws IOException {
        return send(new PacketWrapper(0x00).writeString(command.startsWith("/") ? command.substring(1) : command));
    }

    public Client move(double x, double y, double z) throws IOException {
        return send(new PacketWrapper(0x01).writeDouble(x).writeDouble(y).writeDouble(z));
    }

    /** Right-clicks (action 0) or hits (action 1) the entity with this id. */
    public Client interact(int entityId, int action) throws IOException {
        return send(new PacketWrapper(0x02).writeVarInt(entityId).writeVarInt(action));
    }

    /** A packet sent after the server closed the connection is dropped; the reader reports the close. */
    public Client send(PacketWrapper packet) throws IOException {
        synchronized (out) {
            try {
                PacketWrapper.writeFrame(out, packet.encode());
            } catch (SocketException closed) {
                // the server closed the connection
            }
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Waits up to 10 s for a received line containing the text, and returns it (null if none came). */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : received) {
                if (line.contains(text)) return line;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void read() {
        try {
            while (true) {
                PacketWrapper in = new PacketWrapper(PacketWrapper.readFrame(socket.getInputStream()));
                int id = in.readVarInt();
                String line;
                if (!play) {
                    line = switch (id) {
                        case 0x00 -> statusMode ? "status " + in.readString() : "disconnect " + plain(in.readString());
                        case 0x01 -> "pong " + in.readLong();
                        case 0x02 -> "login success " + in.readUUID() + " " + in.readString();
                        default -> "packet " + id;
                    };
                    // Login success switches straight to play packets here. A Minecraft client
                    // first acknowledges the login and goes through a configuration phase.
                    play = line.startsWith("login success");
                } else {
                    line = switch (id) {
                        case 0x00 -> "chat " + in.readString();
                        case 0x01 -> "spawn " + in.readVarInt() + " " + in.readUUID() + " " + in.readString() + " \"" + in.readString() + "\" at "
                                + in.readDouble() + " " + in.readDouble() + " " + in.readDouble();
                        case 0x02 -> "remove " + in.readVarInt();
                        case 0x03 -> "metadata " + in.readVarInt() + " " + in.readString() + "=" + in.readString();
                        default -> "packet " + id;
                    };
                }
                line = line.replaceAll("\u00a7.", "");
                received.add(line);
                System.out.println(line);
            }
        } catch (Exception e) {
            received.add("closed");
            System.out.println("closed");
        }
    }

    /** A disconnect reason (Adventure JSON) as plain text. */
    private static String plain(String json) {
        StringBuilder text = new StringBuilder();
        plain(GsonComponentSerializer.gson().deserialize(json), text);
        return text.toString().replace('\n', ' ');
    }

    private static void plain(Component component, StringBuilder text) {
        if (component instanceof TextComponent t) text.append(t.content());
        for (Component child : component.children()) plain(child, text);
    }

    /** Flags: --from ADDR --host H --port P --protocol N --handshake-port P --intention 1|2|3 --status --name N --uuid U */
    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            flags.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
        }
        String host = flags.getOrDefault("--host", "127.0.0.1");
        int port = Integer.parseInt(flags.getOrDefault("--port", "25565"));
        boolean status = flags.containsKey("--status");
        Client client = new Client(flags.get("--from"), host, port);
        client.handshake(Integer.parseInt(flags.getOrDefault("--protocol", String.valueOf(PROTOCOL))), host,
                Integer.parseInt(flags.getOrDefault("--handshake-port", String.valueOf(port))),
                Integer.parseInt(flags.getOrDefault("--intention", status ? "1" : "2")));
        String name = flags.getOrDefault("--name", "Steve");
        if (status) {
            client.status().await("pong");
            client.close();
            return;
        }
        client.login(name, flags.containsKey("--uuid") ? UUID.fromString(flags.get("--uuid")) : UUID.randomUUID());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "quit" -> {
                    client.close();
                    return;
                }
                case "move" -> client.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                case "click" -> client.interact(Integer.parseInt(words[1]), 0);
                case "hit" -> client.interact(Integer.parseInt(words[1]), 1);
                default -> {
                    if (line.startsWith("/")) client.command(line);
                }
            }
        }
        Thread.sleep(1000);
        client.close();
    }
}
