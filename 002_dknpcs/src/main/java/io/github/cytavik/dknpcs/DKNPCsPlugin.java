/*
 * Keeps a set of named NPC entries, each with a skin, a location, click actions and hologram
 * lines, stored in npcs.yml and held in a map keyed by the lowercased name. onEnable picks how
 * NPCs are shown from the Bukkit version: versions starting with "26." use NativePaperNpcBackend,
 * and other versions build a packet-based platform. If the platform build fails, spawn places an
 * ArmorStand wearing a head instead. The /npc subcommands change an entry, then despawn and spawn
 * it again where needed, and save the whole map. Clicks and hits, whether from platform events or
 * Bukkit events on fallback stands, run the entry's actions. A per-entry despawn counter makes
 * late async skin fetches give up.
 */
package io.github.cytavik.dknpcs;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;
import io.github.cytavik.dknpcs.libs.npclib.api.Platform;
import io.github.cytavik.dknpcs.libs.npclib.api.event.AttackNpcEvent;
import io.github.cytavik.dknpcs.libs.npclib.api.event.InteractNpcEvent;
import io.github.cytavik.dknpcs.libs.npclib.api.event.ShowNpcEvent;
import io.github.cytavik.dknpcs.libs.npclib.api.profile.Profile;
import io.github.cytavik.dknpcs.libs.npclib.api.profile.ProfileProperty;
import io.github.cytavik.dknpcs.libs.npclib.api.protocol.meta.EntityMetadataFactory;
import io.github.cytavik.dknpcs.libs.npclib.bukkit.BukkitPlatform;
import io.github.cytavik.dknpcs.libs.npclib.bukkit.BukkitWorldAccessor;
import io.github.cytavik.dknpcs.libs.npclib.bukkit.protocol.BukkitProtocolAdapter;
import io.github.cytavik.dknpcs.libs.npclib.bukkit.util.BukkitPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class DKNPCsPlugin extends JavaPlugin implements TabExecutor, Listener {
    /**
     * Used only for tab completion of the first argument; onCommand dispatches through its own if
     * chain, so a new subcommand must be added in both places.
     */
    private static final List<String> ROOT_SUBCOMMANDS = listOf(
            "help", "create", "remove", "skin", "list", "removeall",
            "moveto", "teleport", "action", "lines", "reload"
    );
    /**
     * Subcommands whose second argument names an existing NPC, so tab completion offers known
     * names there; create is left out because it takes a new name.
     */
    private static final List<String> ENTRY_SUBCOMMANDS = listOf(
            "remove", "skin", "moveto", "teleport", "action", "lines"
    );
    /**
     * Third-argument modes shared by the action and lines subcommands.
     */
    private static final List<String> ENTRY_MODES = listOf("add", "remove", "list", "clear");
    /**
     * Prefixes that executeActions treats specially; they are offered when completing "action
     * <name> add".
     */
    private static final List<String> ACTION_PREFIXES = listOf("MESSAGE:", "PLAYER:", "CONSOLE:");

    /**
     * Keys are key(name), so names differing only in case share one slot. Values also hold live
     * handles (packet NPC, native player, stand, holograms), so removing a value without despawn
     * leaves those entities in the world.
     */
    private final Map<String, NPCEntry> npcs = new HashMap<>();
    /**
     * Stays null when the native backend is chosen or when the platform build threw; spawn reads
     * this to choose the ArmorStand fallback.
     */
    private Platform<World, Player, ItemStack, Plugin> platform;
    /**
     * Non-null only after NativePaperNpcBackend.create succeeded on a version starting with "26.".
     */
    private NativePaperNpcBackend nativeBackend;
    private File npcFile;
    /**
     * Loaded once and reused by saveNPCs, which replaces only the "npcs" section, so other
     * top-level keys read from the file are written back unchanged.
     */
    private YamlConfiguration npcConfig;
    private Messages messages;

    @Override
    public void onEnable() {
        // Loaded before anything can send messages, because text() falls back to showing the raw
        // key while messages is null.
        messages = new Messages(this);
        messages.load();
        // Registered on every backend, although the fallback handlers only react to entities
        // stored as standNpc.
        Bukkit.getPluginManager().registerEvents(this, this);
        if (shouldUseNativePaperBackend()) {
            try {
                nativeBackend = NativePaperNpcBackend.create(this);
                getLogger().info("Paper " + Bukkit.getBukkitVersion()
                        + " detectado; usando backend nativo para NPCs de player com skin.");
            } catch (Throwable throwable) {
                nativeBackend = null;
                getLogger().severe("Nao foi possivel iniciar backend nativo de NPC player: "
                        + throwable.getMessage());
            }
        } else if (supportsPacketBackend()) {
            try {
                // Built with this plugin as the extension, PacketEvents for packets and worlds
                // looked up by name; the empty lambda leaves the action controller at its builder
                // defaults.
                platform = BukkitPlatform.bukkitNpcPlatformBuilder()
                        .extension(this)
                        .packetFactory(BukkitProtocolAdapter.packetEvents())
                        .worldAccessor(BukkitWorldAccessor.nameBasedAccessor())
                        .actionController(builder -> {
                        })
                        .build();
                // Runs after the NPC is shown to a player and sends that player the skin-layer
                // metadata set to true.
                platform.eventManager().registerEventHandler(ShowNpcEvent.Post.class, event -> {
                    Player player = (Player) event.player();
                    Npc<World, Player, ItemStack, Plugin> npc = event.npc();
                    npc.changeMetadata(EntityMetadataFactory.skinLayerMetaFactory(), true).schedule(player);
                });
                // Interact and attack both go to executeActions, so left and right clicks on a
                // packet NPC run the same action list.
                platform.eventManager().registerEventHandler(InteractNpcEvent.class,
                        event -> executeActions(event.npc(), (Player) event.player()));
                platform.eventManager().registerEventHandler(AttackNpcEvent.class,
                        event -> executeActions(event.npc(), (Player) event.player()));
            } catch (Throwable throwable) {
                // With platform null, spawn() reports "packet-backend-unavailable" and places the
                // ArmorStand fallback for every entry.
                platform = null;
                getLogger().warning("Backend de packets indisponivel; usando fallback ArmorStand: "
                        + throwable.getMessage());
            }
        } else {
            getLogger().warning("Paper " + Bukkit.getBukkitVersion()
                    + " ainda nao e reconhecido pelo backend de packets; usando fallback ArmorStand.");
        }

        // getCommand returns null when "npc" is not declared in the plugin description; the plugin
        // then has no command at all.
        PluginCommand command = getCommand("npc");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
            // Each label is written straight into the command map, replacing whatever command
            // another plugin registered under that bare name.
            forcePrimaryCommand(command, "npc");
            forcePrimaryCommand(command, "dknpc");
            forcePrimaryCommand(command, "dknpcs");
        }
        // Entries are read synchronously but spawned 20 ticks later on the main thread; until
        // spawnAll runs they sit in the map with no entities.
        loadNPCs();
        Bukkit.getScheduler().runTaskLater(this, this::spawnAll, 20L);
        getLogger().info("DK NPCs Plugin carregado.");
    }

    /**
     * Tests the same Bukkit version prefix as shouldUseNativePaperBackend, with the opposite
     * result.
     */
    private boolean supportsPacketBackend() {
        return !Bukkit.getBukkitVersion().startsWith("26.");
    }

    /**
     * Reaches the command map by reflection through getCommandMap on the server class. Any failure
     * is only logged, and the command then keeps its normal registration.
     */
    private void forcePrimaryCommand(Command command, String label) {
        try {
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            Field knownCommandsField = findField(commandMap.getClass(), "knownCommands");
            Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
            knownCommands.put(label.toLowerCase(Locale.ROOT), command);
        } catch (Throwable throwable) {
            getLogger().warning("Nao foi possivel priorizar /" + label + ": " + throwable.getMessage());
        }
    }

    /**
     * getDeclaredField sees only fields of the exact class, so the loop climbs the superclass
     * chain until the field is found. It throws NoSuchFieldException once the chain is exhausted.
     * setAccessible lets private or protected fields be read.
     */
    private Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private boolean shouldUseNativePaperBackend() {
        return Bukkit.getBukkitVersion().startsWith("26.");
    }

    @Override
    public void onDisable() {
        // Saved before despawning; despawn touches only runtime handles and the despawn counter,
        // not the persisted fields.
        saveNPCs();
        for (NPCEntry entry : npcs.values()) {
            despawn(entry);
        }
        npcs.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One permission gates every subcommand, help included.
        if (!sender.hasPermission("dknpcs.admin")) {
            send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercased, so "/npc CREATE" works the same as "/npc create".
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("help".equals(sub)) {
            sendHelp(sender, label);
        } else if ("create".equals(sub)) {
            return createCommand(sender, args);
        } else if ("remove".equals(sub)) {
            return removeCommand(sender, args);
        } else if ("skin".equals(sub)) {
            return skinCommand(sender, args);
        } else if ("list".equals(sub)) {
            return listCommand(sender);
        } else if ("removeall".equals(sub)) {
            return removeAllCommand(sender);
        } else if ("moveto".equals(sub)) {
            return moveToCommand(sender, args);
        } else if ("teleport".equals(sub)) {
            return teleportCommand(sender, args);
        } else if ("action".equals(sub)) {
            return actionCommand(sender, args);
        } else if ("lines".equals(sub)) {
            return linesCommand(sender, args);
        } else if ("reload".equals(sub)) {
            // Reloads only the message texts; npcs.yml is not read again.
            messages.load();
            send(sender, "reloaded", "language", messages.language());
        } else {
            sendHelp(sender, label);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("dknpcs.admin")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return filter(ROOT_SUBCOMMANDS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && ENTRY_SUBCOMMANDS.contains(sub)) {
            return filter(npcNames(), args[1]);
        }
        if (args.length == 3) {
            // The third argument of create and skin is a skin name, so online player names are
            // suggested.
            if ("create".equals(sub) || "skin".equals(sub)) {
                return filter(onlinePlayerNames(), args[2]);
            }
            if ("action".equals(sub) || "lines".equals(sub)) {
                return filter(ENTRY_MODES, args[2]);
            }
        }
        if (args.length == 4 && "action".equals(sub)) {
            String mode = args[2].toLowerCase(Locale.ROOT);
            if ("add".equals(mode)) {
                return filter(ACTION_PREFIXES, args[3]);
            }
            if ("remove".equals(mode)) {
                // Offers the valid zero-based indexes 0 to size-1 as strings, matching what
                // listValues prints.
                NPCEntry entry = npcs.get(key(args[1]));
                return entry == null ? Collections.emptyList() : filter(indexes(entry.actions.size()), args[3]);
            }
        }
        if (args.length == 4 && "lines".equals(sub) && "remove".equals(args[2].toLowerCase(Locale.ROOT))) {
            NPCEntry entry = npcs.get(key(args[1]));
            return entry == null ? Collections.emptyList() : filter(indexes(entry.lines.size()), args[3]);
        }
        return Collections.emptyList();
    }

    private boolean createCommand(CommandSender sender, String[] args) {
        // Name is args[1] and skin args[2]; any further arguments are ignored.
        if (args.length < 3) {
            send(sender, "usage-create");
            return true;
        }
        String name = args[1];
        String key = key(name);
        if (npcs.containsKey(key)) {
            send(sender, "npc-exists");
            return true;
        }

        Location location;
        if (sender instanceof Player) {
            // A player's location carries its world, yaw and pitch. The console gets the first
            // loaded world's spawn, moved by 0.5 on x and z to the block centre.
            location = ((Player) sender).getLocation();
        } else {
            World world = Bukkit.getWorlds().get(0);
            location = world.getSpawnLocation().add(0.5, 0, 0.5);
        }

        NPCEntry entry = new NPCEntry(name, args[2], location);
        // Stored before spawn so the entry exists for event lookups, and saved even though a
        // packet spawn only finishes later.
        npcs.put(key, entry);
        // No success message is sent here; each spawn path reports its own outcome to the sender.
        spawn(entry, sender);
        saveNPCs();
        return true;
    }

    private boolean removeCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-remove");
            return true;
        }
        // Taken out of the map first, then its entities are removed, so the saved file no longer
        // lists it.
        NPCEntry entry = npcs.remove(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        despawn(entry);
        saveNPCs();
        send(sender, "npc-removed");
        return true;
    }

    private boolean skinCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-skin");
            return true;
        }
        NPCEntry entry = npcs.get(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        entry.skin = args[2];
        // Despawning bumps the despawn counter, so a fetch still running for the old skin is
        // dropped when it returns.
        despawn(entry);
        spawn(entry, sender);
        saveNPCs();
        return true;
    }

    private boolean listCommand(CommandSender sender) {
        if (npcs.isEmpty()) {
            send(sender, "npc-none");
            return true;
        }
        send(sender, "npc-active-header");
        // HashMap order, so the listing order is not defined.
        for (NPCEntry entry : npcs.values()) {
            send(sender, "npc-active-entry", "name", entry.name, "skin", entry.skin);
        }
        return true;
    }

    private boolean removeAllCommand(CommandSender sender) {
        // Counted before clear, since the message reports how many were removed.
        int amount = npcs.size();
        for (NPCEntry entry : npcs.values()) {
            despawn(entry);
        }
        npcs.clear();
        saveNPCs();
        send(sender, "npc-removed-all", "amount", amount);
        return true;
    }

    private boolean moveToCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, "player-only");
            return true;
        }
        if (args.length < 2) {
            send(sender, "usage-moveto");
            return true;
        }
        NPCEntry entry = npcs.get(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        // Takes the player's full location, including world, yaw and pitch.
        entry.location = ((Player) sender).getLocation();
        respawn(entry, sender);
        saveNPCs();
        send(sender, "npc-moved");
        return true;
    }

    private boolean teleportCommand(CommandSender sender, String[] args) {
        // Form is "teleport <name> <x> <y> <z> [yaw] [pitch]". Example: "/npc teleport bob 10 64
        // -5" keeps bob's current yaw and pitch.
        if (args.length < 5) {
            send(sender, "usage-teleport");
            return true;
        }
        NPCEntry entry = npcs.get(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        // The world comes from the sender, or the first world for the console, not from the
        // entry's current world.
        World world = sender instanceof Player ? ((Player) sender).getWorld() : Bukkit.getWorlds().get(0);
        try {
            double x = Double.parseDouble(args[2]);
            double y = Double.parseDouble(args[3]);
            double z = Double.parseDouble(args[4]);
            float yaw = args.length > 5 ? Float.parseFloat(args[5]) : entry.location.getYaw();
            float pitch = args.length > 6 ? Float.parseFloat(args[6]) : entry.location.getPitch();
            // Assigned only after every number parsed, so a bad value anywhere leaves the entry
            // unchanged and only sends invalid-coordinates.
            entry.location = new Location(world, x, y, z, yaw, pitch);
            respawn(entry, sender);
            saveNPCs();
            send(sender, "npc-teleported");
        } catch (NumberFormatException exception) {
            send(sender, "invalid-coordinates");
        }
        return true;
    }

    private boolean actionCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-action");
            return true;
        }
        NPCEntry entry = npcs.get(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode)) {
            if (args.length < 4) {
                send(sender, "usage-action-add");
                return true;
            }
            // The rest of the arguments are joined into one action. Example: "add MESSAGE: Hi
            // %player%" stores "MESSAGE: Hi %player%". Prefixes are not checked here.
            entry.actions.add(join(args, 3));
            saveNPCs();
            send(sender, "action-added");
        } else if ("remove".equals(mode)) {
            // parseIndex already reported missing or non-numeric input with -1. A number outside 0
            // to size-1 is ignored with no message.
            int index = parseIndex(sender, args, 3);
            if (index >= 0 && index < entry.actions.size()) {
                entry.actions.remove(index);
                saveNPCs();
                send(sender, "action-removed");
            }
        } else if ("list".equals(mode)) {
            listValues(sender, "action-title", entry.actions);
        } else if ("clear".equals(mode)) {
            entry.actions.clear();
            saveNPCs();
            send(sender, "action-cleared");
        }
        return true;
    }

    private boolean linesCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-lines");
            return true;
        }
        NPCEntry entry = npcs.get(key(args[1]));
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode)) {
            if (args.length < 4) {
                send(sender, "usage-lines-add");
                return true;
            }
            entry.lines.add(join(args, 3));
            // Lines are shown as stands, so they are rebuilt at once. Actions need no rebuild
            // because they are read on every click.
            updateHolograms(entry);
            saveNPCs();
            send(sender, "line-added");
        } else if ("remove".equals(mode)) {
            int index = parseIndex(sender, args, 3);
            if (index >= 0 && index < entry.lines.size()) {
                entry.lines.remove(index);
                updateHolograms(entry);
                saveNPCs();
                send(sender, "line-removed");
            }
        } else if ("list".equals(mode)) {
            listValues(sender, "line-title", entry.lines);
        } else if ("clear".equals(mode)) {
            entry.lines.clear();
            updateHolograms(entry);
            saveNPCs();
            send(sender, "line-cleared");
        }
        return true;
    }

    /**
     * Tries three paths in order: native backend, then the ArmorStand fallback when no platform
     * exists, then an async skin fetch that builds a packet NPC. All outcome messages go to
     * feedback.
     */
    private void spawn(NPCEntry entry, CommandSender feedback) {
        if (nativeBackend != null) {
            nativeBackend.spawn(entry, feedback);
            updateHolograms(entry);
            return;
        }
        // Native backend wanted but not running: nothing is spawned and no holograms are placed
        // for this entry.
        if (shouldUseNativePaperBackend()) {
            send(feedback, "native-backend-failed");
            return;
        }
        if (platform == null) {
            send(feedback, "packet-backend-unavailable");
            spawnArmorStandFallback(entry);
            updateHolograms(entry);
            return;
        }

        send(feedback, "skin-fetching", "skin", entry.skin);
        // The counter is captured before the async task, so the main-thread callback can tell
        // whether despawn ran while the fetch was in progress.
        int despawns = entry.despawns;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // Runs off the main thread; the value and signature fill the "textures" profile
                // property. A fresh random UUID is used on every spawn.
                SkinData skin = MojangSkinFetcher.fetch(entry.skin);
                Profile.Resolved profile = Profile.resolved(
                        profileName(entry.name),
                        UUID.randomUUID(),
                        Collections.singleton(ProfileProperty.property("textures", skin.value, skin.signature))
                );
                // An entry removed, moved or reskinned during the fetch was despawned; its newer
                // spawn, if any, builds the NPC instead.
                Bukkit.getScheduler().runTask(this, () -> {
                    if (entry.despawns == despawns) {
                        spawnResolvedProfile(entry, feedback, profile);
                    }
                });
            } catch (Throwable throwable) {
                // Sent back on the main thread; the entry stays in the map and file with no NPC or
                // holograms until it is spawned again.
                Bukkit.getScheduler().runTask(this, () -> send(feedback, "skin-fetch-failed",
                        "error", rootMessage(throwable)));
            }
        });
    }

    /**
     * Runs on the main thread. buildAndTrack hands the NPC to the platform, and the stored handle
     * is what findEntry(Npc) matches events against. Holograms are placed only after a successful
     * build.
     */
    private void spawnResolvedProfile(NPCEntry entry, CommandSender feedback, Profile.Resolved profile) {
        try {
            entry.npc = platform.newNpcBuilder()
                    .position(BukkitPlatformUtil.positionFromBukkitLegacy(entry.location))
                    .profile(profile)
                    .buildAndTrack();
            updateHolograms(entry);
            send(feedback, "npc-created", "name", entry.name, "skin", entry.skin);
        } catch (Throwable throwable) {
            send(feedback, "npc-create-failed", "error", rootMessage(throwable));
        }
    }

    /**
     * despawn before spawn, so old holograms and handles are gone before new ones are made.
     */
    private void respawn(NPCEntry entry, CommandSender feedback) {
        despawn(entry);
        spawn(entry, feedback);
    }

    private void despawn(NPCEntry entry) {
        // Incremented first, even when nothing is live, so any pending fetch callback for this
        // entry sees a changed value and gives up.
        entry.despawns++;
        // Each handle is checked before use, so this can run on an entry that has nothing spawned,
        // as removeall and onDisable do.
        if (nativeBackend != null && entry.nativePlayer != null) {
            nativeBackend.despawn(entry);
        }
        if (entry.npc != null) {
            // Unlinking detaches the NPC from the platform; the handle is then cleared so
            // findEntry no longer matches it.
            entry.npc.unlink();
            entry.npc = null;
        }
        if (entry.standNpc != null && !entry.standNpc.isDead()) {
            entry.standNpc.remove();
        }
        entry.standNpc = null;
        clearHolograms(entry);
    }

    private void spawnArmorStandFallback(NPCEntry entry) {
        // With no location or no loaded world, neither the stand nor, later in updateHolograms,
        // any hologram is placed.
        if (entry.location == null || entry.location.getWorld() == null) {
            return;
        }
        ArmorStand stand = (ArmorStand) entry.location.getWorld().spawnEntity(entry.location, EntityType.ARMOR_STAND);
        stand.setGravity(false);
        stand.setCustomName(color("&f" + entry.name));
        // The stand's own name shows only when there are no hologram lines, so the name and the
        // lines are not shown together.
        stand.setCustomNameVisible(entry.lines.isEmpty());
        stand.setHelmet(createSkull(entry.skin));
        try {
            // Called by reflection so that a server lacking setArms or setBasePlate just skips
            // that setting.
            ArmorStand.class.getMethod("setArms", boolean.class).invoke(stand, true);
        } catch (Exception ignored) {
        }
        try {
            ArmorStand.class.getMethod("setBasePlate", boolean.class).invoke(stand, false);
        } catch (Exception ignored) {
        }
        entry.standNpc = stand;
    }

    /**
     * Prefers PLAYER_HEAD. Otherwise it uses SKULL_ITEM with data value 3 and, failing both,
     * STONE. Stone has no SkullMeta, so the owner is not applied in that case. The owner is set by
     * player name.
     */
    private ItemStack createSkull(String owner) {
        Material material = Material.matchMaterial("PLAYER_HEAD");
        boolean legacySkull = false;
        if (material == null) {
            try {
                material = Material.valueOf("SKULL_ITEM");
                legacySkull = true;
            } catch (IllegalArgumentException ignored) {
                material = Material.matchMaterial("STONE");
            }
        }
        ItemStack skull = legacySkull ? new ItemStack(material, 1, (short) 3) : new ItemStack(material, 1);
        if (skull.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setOwner(owner);
            skull.setItemMeta(meta);
        }
        return skull;
    }

    private void spawnAll() {
        for (NPCEntry entry : npcs.values()) {
            // Uses the console as feedback because no player started these spawns.
            spawn(entry, Bukkit.getConsoleSender());
        }
    }

    private void updateHolograms(NPCEntry entry) {
        clearHolograms(entry);
        if (entry.location == null || entry.location.getWorld() == null) {
            return;
        }
        double baseY = entry.location.getY() + 2.25;
        for (int i = 0; i < entry.lines.size(); i++) {
            Location location = entry.location.clone()
                    .add(0, baseY - entry.location.getY() + (entry.lines.size() - 1 - i) * 0.28, 0);
            ArmorStand stand = (ArmorStand) entry.location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
            // Each stand is invisible and gravity-free, showing only its custom name as the text.
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setCustomName(color(entry.lines.get(i)));
            stand.setCustomNameVisible(true);
            try {
                // setMarker is called by reflection; where it is missing, a small stand is used
                // instead.
                ArmorStand.class.getMethod("setMarker", boolean.class).invoke(stand, true);
            } catch (Exception ignored) {
                stand.setSmall(true);
            }
            entry.holograms.add(stand);
        }
    }

    private void clearHolograms(NPCEntry entry) {
        // Iterates over a copy, then empties the list, so the entry never keeps references to
        // removed stands.
        for (ArmorStand stand : new ArrayList<>(entry.holograms)) {
            if (stand != null && !stand.isDead()) {
                stand.remove();
            }
        }
        entry.holograms.clear();
    }

    @EventHandler
    public void onFallbackInteract(PlayerInteractEntityEvent event) {
        NPCEntry entry = findEntry(event.getRightClicked());
        if (entry == null) {
            return;
        }
        // Cancelled so the normal interaction with the stand, such as taking its helmet, does not
        // happen.
        event.setCancelled(true);
        executeActions(entry, event.getPlayer());
    }

    @EventHandler
    public void onFallbackDamage(EntityDamageByEntityEvent event) {
        NPCEntry entry = findEntry(event.getEntity());
        if (entry == null) {
            return;
        }
        event.setCancelled(true);
        clearTarget(event.getDamager());
        if (event.getDamager() instanceof Player) {
            executeActions(entry, (Player) event.getDamager());
        }
    }

    @EventHandler
    public void onFallbackTarget(EntityTargetEvent event) {
        // Stops mobs from targeting a fallback stand; other targets pass through untouched.
        if (event.getTarget() == null || findEntry(event.getTarget()) == null) {
            return;
        }
        event.setCancelled(true);
        clearTarget(event.getEntity());
    }

    private void executeActions(Npc<World, Player, ItemStack, Plugin> npc, Player player) {
        // Maps a packet NPC back to its entry by reference.
        NPCEntry entry = findEntry(npc);
        if (entry == null || entry.actions.isEmpty()) {
            return;
        }
        executeActions(entry, player);
    }

    /**
     * Package-private so other classes in this package can call it. Actions run in list order
     * after replacing %player% with the player's name. Prefix matching is case-sensitive. MESSAGE:
     * is coloured and sent to the player, PLAYER: runs as the player with their own permissions,
     * and everything else runs as console. Example: "CONSOLE: give %player% diamond" clicked by
     * Steve runs "give Steve diamond".
     */
    void executeActions(NPCEntry entry, Player player) {
        if (entry == null || entry.actions.isEmpty()) {
            return;
        }
        for (String rawAction : entry.actions) {
            String action = rawAction.replace("%player%", player.getName());
            if (action.startsWith("MESSAGE:")) {
                player.sendMessage(color(action.substring("MESSAGE:".length()).trim()));
            } else if (action.startsWith("PLAYER:")) {
                player.performCommand(action.substring("PLAYER:".length()).trim());
            } else if (action.startsWith("CONSOLE:")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action.substring("CONSOLE:".length()).trim());
            } else if (action.startsWith("/")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action.substring(1));
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action);
            }
        }
    }

    /**
     * A linear scan comparing UUIDs with each entry's fallback stand; entries that have none are
     * skipped.
     */
    private NPCEntry findEntry(Entity entity) {
        for (NPCEntry entry : npcs.values()) {
            if (entry.standNpc != null && entry.standNpc.getUniqueId().equals(entity.getUniqueId())) {
                return entry;
            }
        }
        return null;
    }

    private void clearTarget(Entity entity) {
        // Only creatures have a target to clear; other entities are left alone.
        if (entity instanceof Creature) {
            ((Creature) entity).setTarget(null);
        }
    }

    private NPCEntry findEntry(Npc<World, Player, ItemStack, Plugin> npc) {
        for (NPCEntry entry : npcs.values()) {
            if (entry.npc == npc) {
                return entry;
            }
        }
        return null;
    }

    private void loadNPCs() {
        // The data folder is created before loading. For a missing file YamlConfiguration returns
        // an empty configuration, so the "npcs" section is null and nothing is loaded.
        npcFile = new File(getDataFolder(), "npcs.yml");
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        npcConfig = YamlConfiguration.loadConfiguration(npcFile);
        ConfigurationSection section = npcConfig.getConfigurationSection("npcs");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String path = "npcs." + id + ".";
            // The world defaults to "world". An entry whose world is not loaded is skipped, and
            // because saveNPCs rewrites the section from the map, it is dropped from the file at
            // the next save.
            World world = Bukkit.getWorld(npcConfig.getString(path + "world", "world"));
            if (world == null) {
                getLogger().warning("Mundo nao encontrado para NPC " + id);
                continue;
            }
            Location location = new Location(
                    world,
                    npcConfig.getDouble(path + "x"),
                    npcConfig.getDouble(path + "y"),
                    npcConfig.getDouble(path + "z"),
                    (float) npcConfig.getDouble(path + "yaw"),
                    (float) npcConfig.getDouble(path + "pitch")
            );
            // Name and skin default to the section key when absent.
            NPCEntry entry = new NPCEntry(
                    npcConfig.getString(path + "name", id),
                    npcConfig.getString(path + "skin", id),
                    location
            );
            entry.actions.addAll(npcConfig.getStringList(path + "actions"));
            entry.lines.addAll(npcConfig.getStringList(path + "lines"));
            // Keyed by the stored name, not the section id; two sections whose names match
            // ignoring case leave only the later one.
            npcs.put(key(entry.name), entry);
        }
    }

    private void saveNPCs() {
        // Returns until loadNPCs has set the file and config.
        if (npcConfig == null || npcFile == null) {
            return;
        }
        // The whole section is cleared and rebuilt, so entries no longer in the map disappear from
        // the file.
        npcConfig.set("npcs", null);
        for (NPCEntry entry : npcs.values()) {
            // A dot would split the YAML path, so it is stored as a space, which names from
            // commands never hold; the name itself is saved as it is.
            String path = "npcs." + key(entry.name).replace('.', ' ') + ".";
            npcConfig.set(path + "name", entry.name);
            npcConfig.set(path + "skin", entry.skin);
            // Reads the world name directly, so every entry must hold a location with a world.
            npcConfig.set(path + "world", entry.location.getWorld().getName());
            npcConfig.set(path + "x", entry.location.getX());
            npcConfig.set(path + "y", entry.location.getY());
            npcConfig.set(path + "z", entry.location.getZ());
            npcConfig.set(path + "yaw", entry.location.getYaw());
            npcConfig.set(path + "pitch", entry.location.getPitch());
            npcConfig.set(path + "actions", entry.actions);
            npcConfig.set(path + "lines", entry.lines);
        }
        try {
            npcConfig.save(npcFile);
        } catch (IOException exception) {
            getLogger().warning("Nao foi possivel salvar npcs.yml: " + exception.getMessage());
        }
    }

    /**
     * Each help line receives the label the command was typed with, such as npc or dknpcs.
     */
    private void sendHelp(CommandSender sender, String label) {
        send(sender, "help-header");
        send(sender, "help-create", "label", label);
        send(sender, "help-skin", "label", label);
        send(sender, "help-remove", "label", label);
        send(sender, "help-removeall", "label", label);
        send(sender, "help-list", "label", label);
        send(sender, "help-moveto", "label", label);
        send(sender, "help-teleport", "label", label);
        send(sender, "help-action", "label", label);
        send(sender, "help-lines", "label", label);
        send(sender, "help-reload", "label", label);
    }

    /**
     * Returns -1 after a message when the argument is missing or not numeric. A negative number
     * like "-2" comes back unchanged with no message, so callers must check the range.
     */
    private int parseIndex(CommandSender sender, String[] args, int position) {
        if (args.length <= position) {
            send(sender, "invalid-index-missing");
            return -1;
        }
        try {
            return Integer.parseInt(args[position]);
        } catch (NumberFormatException exception) {
            send(sender, "invalid-index");
            return -1;
        }
    }

    /**
     * Prints zero-based indexes, which match what the remove mode expects.
     */
    private void listValues(CommandSender sender, String titleKey, List<String> values) {
        if (values.isEmpty()) {
            send(sender, "list-empty");
            return;
        }
        send(sender, titleKey);
        for (int i = 0; i < values.size(); i++) {
            send(sender, "list-entry", "index", i, "value", values.get(i));
        }
    }

    /**
     * Joins args[start] onward with single spaces. Example: ["action","bob","add","MESSAGE:","hi"]
     * from 3 gives "MESSAGE: hi". The result is empty when start is at or past the end.
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Lowercasing with Locale.ROOT keeps keys the same on servers with any default locale.
     */
    private String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only letters, digits and underscores, uses "DKNPC" if nothing remains, and cuts to the
     * 16-character profile name limit. Example: "Dr. Who!" becomes "DrWho".
     */
    private String profileName(String name) {
        String clean = name.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isEmpty()) {
            clean = "DKNPC";
        }
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    /**
     * Follows getCause to the innermost exception and uses its message, or its simple class name
     * when the message is null.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    void send(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(text(key, placeholders));
    }

    String text(String key, Object... placeholders) {
        // Before messages is set, the key itself is coloured and shown, and placeholders are
        // dropped.
        if (messages == null) {
            return color(key);
        }
        return messages.get(key, placeholders);
    }

    String color(String text) {
        // Turns &-codes into section-sign colour codes, so "&aHi" shows green.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Returns display names rather than map keys, sorted ignoring case.
     */
    private List<String> npcNames() {
        List<String> names = new ArrayList<>();
        for (NPCEntry entry : npcs.values()) {
            names.add(entry.name);
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Returns "0" to size-1 as strings; empty when size is 0.
     */
    private List<String> indexes(int size) {
        List<String> indexes = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            indexes.add(String.valueOf(i));
        }
        return indexes;
    }

    private List<String> filter(List<String> values, String prefix) {
        // Case-insensitive prefix match that keeps the input order; a null prefix matches every
        // value.
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * Copies into an unmodifiable list, so the constant lists above cannot be changed at run time.
     */
    private static List<String> listOf(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        return Collections.unmodifiableList(list);
    }
}
