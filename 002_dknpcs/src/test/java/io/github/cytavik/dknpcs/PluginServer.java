package io.github.cytavik.dknpcs;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;

import standin.Client;
import standin.MojangServer;

/**
 * Starts the stand-in server with this module's plug-in and the Mojang stand-in, as the tests use it.
 */
final class PluginServer {
    static MojangServer mojang;
    Server server;
    private final Path dir;

    PluginServer(Path dir, String version) throws Exception {
        this.dir = dir;
        if (mojang == null) {
            mojang = MojangServer.start();
            System.setProperty("mojang.api.url", mojang.url());
            System.setProperty("mojang.session.url", mojang.url());
        }
        System.setProperty("bukkit.version", version);
        start();
    }

    void start() throws Exception {
        server = new Server(dir.toFile(), 0);
        server.load(new File("target/classes"));
        server.start();
    }

    /** Logs a player in (an operator when asked) and waits until it has joined. */
    Client join(String name, boolean op) throws Exception {
        if (op) {
            server.command("op " + name);
        }
        Client client = new Client(null, "127.0.0.1", server.getPort())
                .handshake(Client.PROTOCOL, "127.0.0.1", server.getPort(), 2).login(name, UUID.randomUUID());
        client.await("login success");
        logged(name + " joined the game");
        return client;
    }

    List<String> console(String line) {
        int before = server.log.size();
        server.command(line);
        return new ArrayList<>(server.log.subList(before, server.log.size()));
    }

    /** Creates an NPC from the console and waits until it has spawned. */
    void create(String name, String skin) throws InterruptedException {
        console("npc create " + name + " " + skin);
        logged("NPC " + name + " criado com a skin " + skin);
    }

    boolean logged(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (server.log.stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits up to 5 s until the client received this line the given number of times, and returns that count. */
    static long awaitCount(Client client, String line, int count) throws InterruptedException {
        for (int i = 0; i < 100 && client.received.stream().filter(line::equals).count() < count; i++) {
            Thread.sleep(50);
        }
        return client.received.stream().filter(line::equals).count();
    }

    /** The id of the last entity the client was shown under this name. */
    static int entityId(Client client, String type, String name) throws InterruptedException {
        client.await(type + " \"" + name + "\"");
        String found = null;
        for (String line : client.received) {
            if (line.startsWith("spawn ") && line.contains(type + " \"" + name + "\"")) {
                found = line;
            }
        }
        return Integer.parseInt(found.split(" ")[1]);
    }
}
