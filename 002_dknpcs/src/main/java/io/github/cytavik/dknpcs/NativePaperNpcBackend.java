/*
 * Spawns each NPC as a Mannequin and keeps a map from the entity's UUID to its NPCEntry, the only
 * way the click and damage handlers find the NPC again. create probes for the entity type before
 * building and registering the listener, spawn fills the map, and despawn empties it before
 * removing the entity.
 */
package io.github.cytavik.dknpcs;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Paper 26 and later: each NPC is a Mannequin, a real player-shaped entity wearing the skin owner's
 * profile, which the server resolves itself. Clicks and hits on it run the NPC's actions.
 */
final class NativePaperNpcBackend implements Listener {
    private final DKNPCsPlugin plugin;
    private final Map<UUID, NPCEntry> entries = new HashMap<>();

    private NativePaperNpcBackend(DKNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Throws where the server has no Mannequin (IllegalArgumentException or a linkage error).
     */
    static NativePaperNpcBackend create(DKNPCsPlugin plugin) {
        // valueOf throws for an unknown constant, so a server without Mannequin fails here, before
        // any listener is registered.
        EntityType.valueOf("MANNEQUIN");
        NativePaperNpcBackend backend = new NativePaperNpcBackend(plugin);
        Bukkit.getPluginManager().registerEvents(backend, plugin);
        return backend;
    }

    void spawn(NPCEntry entry, CommandSender feedback) {
        try {
            Mannequin mannequin = (Mannequin) entry.location.getWorld().spawnEntity(entry.location, EntityType.MANNEQUIN);
            mannequin.setProfile(ResolvableProfile.resolvableProfile().name(entry.skin).build());
            // Like the ArmorStand fallback, the name shows above the NPC unless hologram lines do.
            mannequin.setCustomName(plugin.color("&f" + entry.name));
            mannequin.setCustomNameVisible(entry.lines.isEmpty());
            entry.nativePlayer = mannequin;
            entries.put(mannequin.getUniqueId(), entry);
            plugin.send(feedback, "npc-created", "name", entry.name, "skin", entry.skin);
        } catch (Throwable throwable) {
            plugin.send(feedback, "npc-create-failed", "error", String.valueOf(throwable.getMessage()));
        }
    }

    void despawn(NPCEntry entry) {
        // Expects nativePlayer set by a successful spawn; the map entry goes first so the handlers
        // stop finding this NPC.
        entries.remove(entry.nativePlayer.getUniqueId());
        if (!entry.nativePlayer.isDead()) {
            entry.nativePlayer.remove();
        }
        entry.nativePlayer = null;
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        NPCEntry entry = entries.get(event.getRightClicked().getUniqueId());
        if (entry == null) {
            return;
        }
        // Cancelled so the click does nothing but run the NPC's actions.
        event.setCancelled(true);
        plugin.executeActions(entry, event.getPlayer());
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        NPCEntry entry = entries.get(event.getEntity().getUniqueId());
        if (entry == null) {
            return;
        }
        // Every hit on the NPC is cancelled whatever the damager, but actions run only for a
        // player.
        event.setCancelled(true);
        if (event.getDamager() instanceof Player) {
            plugin.executeActions(entry, (Player) event.getDamager());
        }
    }
}
