// Stand-in for the Minecraft server (Bukkit/Paper host): loads the plug-ins, runs the main thread,
// the console, one world and the network. No game rules.
package org.bukkit;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Every line the console printed: messages to the console and log records. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<Player> players = new CopyOnWriteArrayList<>();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
        public boolean isOp() { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private final File folder;
    private final int requestedPort;
    private final World world = new World("world");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private ServerSocket socket;

    public Server(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
        Bukkit.server = this;
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                Bukkit.server.print(r.getLevel() + ": " + name + r.getMessage());
            }
            public void flush() { }
            public void close() { }
        });
    }

    public void print(String line) {
        line = line.replaceAll("\u00a7.", "");
        log.add(line);
        System.out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line);
    }

    /** Loads a plug-in from a jar or a classes folder that holds its plugin.yml, in its own class loader. */
    @SuppressWarnings("unchecked")
    public void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((label, spec) -> {
            spec = spec == null ? Map.of() : spec;
            PluginCommand command = new PluginCommand(label, (String) spec.get("usage"), plugin);
            // Only the bare label and aliases are registered; Bukkit also registers each under a
            // plugin-name prefix, as name:label.
            commandMap.register(label, command);
            for (Object alias : (List<Object>) spec.getOrDefault("aliases", List.of())) commandMap.register(alias.toString(), command);
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, spec) -> permissionDefaults.put(permission, String.valueOf(spec.getOrDefault("default", "op"))));
        plugins.add(plugin);
    }

    /** onLoad for every plug-in, the port bound, then onEnable for every plug-in on the main thread. */
    public void start() throws IOException {
        print("Starting stand-in server, version " + getBukkitVersion());
        // Plug-ins load in the order load was called, with no ordering by depend or softdepend as
        // Bukkit does.
        for (JavaPlugin plugin : plugins) guarded("loading", plugin, plugin::onLoad);
        String ip = getIp();
        socket = new ServerSocket(requestedPort, 50, ip.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(ip));
        sync(() -> plugins.forEach(plugin -> guarded("enabling", plugin, plugin::onEnable)));
        Thread acceptor = new Thread(this::accept, "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
        print("Done: listening on " + socket.getInetAddress().getHostAddress() + ":" + getPort());
    }

    /** onDisable in reverse order, then every connection and the port closed. */
    public void stop() {
        print("Stopping server");
        sync(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) guarded("disabling", plugins.get(i), plugins.get(i)::onDisable);
        });
        try {
            socket.close();
        } catch (IOException | NullPointerException ignored) {
        }
        for (Player player : players) player.getUser().closeConnection();
        scheduler.shutdown();
    }

    /** Runs one console line on the main thread and waits for it: a plug-in command, op, deop or tab. */
    public void command(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        sync(() -> {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "op" -> {
                    ops.add(rest.toLowerCase(Locale.ROOT));
                    print("Made " + rest + " a server operator");
                }
                case "deop" -> {
                    ops.remove(rest.toLowerCase(Locale.ROOT));
                    print("Made " + rest + " no longer a server operator");
                }
                case "tab" -> print(String.valueOf(commandMap.tabComplete(console, rest)));
                default -> dispatch(console, line.trim());
            }
        });
    }

    public boolean dispatch(CommandSender sender, String line) {
        boolean found = commandMap.dispatch(sender, line.startsWith("/") ? line.substring(1) : line);
        if (!found) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return found;
    }

    private void sync(Runnable task) {
        if (scheduler.isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            scheduler.main.submit(task).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void guarded(String what, JavaPlugin plugin, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            print("SEVERE: Error " + what + " " + plugin.getName() + ": " + t);
            t.printStackTrace();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                User user = new User(this, client);
                Thread thread = new Thread(user::run, "Connection " + client.getRemoteSocketAddress());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // the port was closed
            }
        }
    }

    /** The server's own handling of a packet that no listener cancelled. */
    public void handle(PacketReceiveEvent event) {
        User user = event.getUser();
        PacketType type = event.getPacketType();
        if (type == PacketType.Handshaking.Client.HANDSHAKE) {
            WrapperHandshakingClientHandshake handshake = new WrapperHandshakingClientHandshake(event);
            user.setClientVersion(new ClientVersion(handshake.getProtocolVersion()));
            if (handshake.getIntention() == null) user.closeConnection();
            else user.setState(handshake.getIntention() == WrapperHandshakingClientHandshake.ConnectionIntention.STATUS ? PacketType.STATUS : PacketType.LOGIN);
        } else if (type == PacketType.Status.Client.REQUEST) {
            // Max players is fixed at 20 and the description is fixed, where a real server reads
            // both from its settings.
            user.sendPacket(new PacketWrapper(0x00).writeString("{\"version\":{\"name\":\"" + getBukkitVersion() + "\",\"protocol\":"
                    + user.getClientVersion().getProtocolVersion() + "},\"players\":{\"max\":20,\"online\":" + players.size()
                    + "},\"description\":{\"text\":\"A stand-in server\"}}"));
        } else if (type == PacketType.Status.Client.PING) {
            user.sendPacket(new PacketWrapper(0x01).writeLong(new PacketWrapper(event).readLong()));
        } else if (type == PacketType.Login.Client.LOGIN_START) {
            WrapperLoginClientLoginStart login = new WrapperLoginClientLoginStart(event);
            String name = login.getUsername();
            // The client's own UUID is taken when sent; a real server takes it from Mojang
            // authentication or, in offline mode, from the name.
            UUID uuid = login.getPlayerUUID().orElse(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
            Player player = new Player(name, uuid, user, world.getSpawnLocation());
            user.setPlayer(player);
            // Login goes straight to play with no encryption, compression or configuration phase,
            // which a real server runs first.
            user.setState(PacketType.PLAY);
            user.sendPacket(new PacketWrapper(0x02).writeUUID(uuid).writeString(name).writeVarInt(0));
            scheduler.runTask(null, () -> {
                players.add(player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                print(name + " joined the game");
                // Every entity in the world is shown at once, where a real server shows only those
                // within tracking range.
                for (Entity entity : world.entities) player.show(entity);
            });
        } else {
            handlePlay(user.getPlayer(), type, new PacketWrapper(event));
        }
    }

    private void handlePlay(Player player, PacketType type, PacketWrapper in) {
        if (type == PacketType.Play.Client.CHAT_COMMAND) {
            String command = in.readString();
            scheduler.runTask(null, () -> player.performCommand(command));
        } else if (type == PacketType.Play.Client.PLAYER_POSITION) {
            player.setLocation(new Location(world, in.readDouble(), in.readDouble(), in.readDouble()));
        } else if (type == PacketType.Play.Client.INTERACT_ENTITY) {
            int id = in.readVarInt();
            boolean attack = in.readVarInt() == 1;
            scheduler.runTask(null, () -> {
                for (Entity entity : world.entities) {
                    if (entity.getEntityId() != id) continue;
                    pluginManager.callEvent(attack ? new EntityDamageByEntityEvent(player, entity) : new PlayerInteractEntityEvent(player, entity));
                }
            });
        }
    }

    public void disconnected(User user) {
        Player player = user.getPlayer();
        if (player == null) return;
        scheduler.runTask(null, () -> {
            if (!players.remove(player)) return;
            pluginManager.callEvent(new PlayerQuitEvent(player));
            print(player.getName() + " left the game");
        });
    }

    public String getIp() { return System.getProperty("server.ip", ""); }
    public int getPort() { return socket.getLocalPort(); }
    public String getBukkitVersion() { return System.getProperty("bukkit.version", "1.21.4-R0.1-SNAPSHOT"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public SimpleCommandMap getCommandMap() { return commandMap; }
    public List<World> getWorlds() { return List.of(world); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * Operators are kept by lowercase name here, whereas a Bukkit server's operator list records
     * players by UUID.
     */
    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    public boolean hasPermission(Player player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }
}
