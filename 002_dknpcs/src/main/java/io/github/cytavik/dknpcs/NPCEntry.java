package io.github.cytavik.dknpcs;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * One NPC: what npcs.yml keeps (name, skin, location, actions, lines) and what its backend spawned.
 * At most one of npc, standNpc and nativePlayer is set.
 */
final class NPCEntry {
    final String name;
    String skin;
    Location location;
    final List<String> actions = new ArrayList<>();
    final List<String> lines = new ArrayList<>();
    final List<ArmorStand> holograms = new ArrayList<>();
    Npc<World, Player, ItemStack, Plugin> npc;
    ArmorStand standNpc;
    Entity nativePlayer;
    /** Counts despawns, so a skin fetch that outlives its spawn does not build the NPC. */
    int despawns;

    NPCEntry(String name, String skin, Location location) {
        this.name = name;
        this.skin = skin;
        this.location = location;
    }
}
