package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

/**
 * The native Paper 26 backend and the ArmorStand fallback: spawn, click, hit, despawn.
 */
class BackendsTest {

    @Test
    void nativeBackendSpawnsAMannequinWithTheSkinOwnersProfile(@TempDir Path dir) throws Exception {
        // The version string becomes the server's reported version, and the plug-in's log line
        // says which backend it chose from it.
        PluginServer ps = new PluginServer(dir, "26.1.2-R0.1-SNAPSHOT");
        try {
            assertTrue(ps.logged("usando backend nativo"));
            Client player = ps.join("Tester", true);
            assertEquals(List.of("NPC Guia criado com a skin Notch."), ps.console("npc create Guia Notch"));
            Mannequin mannequin = (Mannequin) only(Mannequin.class);
            assertEquals("Notch", mannequin.getProfile().name());
            clickAndHit(ps, player, PluginServer.entityId(player, "mannequin", "Guia"));
            ps.console("npc remove Guia");
            // After removal no Mannequin is left in the world, so only returns null.
            assertNull(only(Mannequin.class));
        } finally {
            ps.server.stop();
        }
    }

    @Test
    void fallbackArmorStandWearsTheSkullAndCannotBeTargeted(@TempDir Path dir) throws Exception {
        // An old version has no packet backend, so creation reports the ArmorStand fallback
        // instead of the usual created message.
        PluginServer ps = new PluginServer(dir, "1.7.10-R0.1-SNAPSHOT");
        try {
            assertTrue(ps.logged("usando fallback ArmorStand"));
            Client player = ps.join("Tester", true);
            assertEquals(List.of("Backend de packets indisponivel; NPC criado como ArmorStand."), ps.console("npc create Guia Notch"));
            ArmorStand stand = (ArmorStand) only(ArmorStand.class);
            assertEquals("Notch", ((SkullMeta) stand.getHelmet().getItemMeta()).getOwner());
            clickAndHit(ps, player, PluginServer.entityId(player, "armor_stand", "Guia"));

            // The event is fired on the scheduler's main executor and awaited, so the plug-in's
            // listener runs as on the server thread; it must be cancelled and the zombie must end
            // with no target.
            Creature zombie = new Creature(new Location(Bukkit.getWorlds().get(0), 1, 64, 1));
            zombie.setTarget(stand);
            EntityTargetEvent target = new EntityTargetEvent(zombie, stand);
            Bukkit.getScheduler().main.submit(() -> Bukkit.getPluginManager().callEvent(target)).get();
            assertTrue(target.isCancelled());
            assertNull(zombie.getTarget());

            ps.console("npc remove Guia");
            assertTrue(stand.isDead());
        } finally {
            ps.server.stop();
        }
    }

    /**
     * Interact types 0 and 1 must each deliver the message with %player% replaced by the name; the
     * second check waits until the line has arrived twice, counting the first.
     */
    static void clickAndHit(PluginServer ps, Client player, int id) throws Exception {
        ps.console("npc action Guia add MESSAGE: ola %player%");
        player.interact(id, 0);
        assertNotNull(player.await("chat ola Tester"));
        player.interact(id, 1);
        assertEquals(2, PluginServer.awaitCount(player, "chat ola Tester", 2));
    }

    /**
     * Returns null when the first world holds no entity of that class; with several, the world's
     * entity order decides which one comes back.
     */
    static Entity only(Class<?> type) {
        return Bukkit.getWorlds().get(0).entities.stream().filter(type::isInstance).findFirst().orElse(null);
    }
}
