// Stand-in for npc-lib's Bukkit helpers: a Bukkit location as an NPC position.
package io.github.cytavik.dknpcs.libs.npclib.bukkit.util;

import io.github.cytavik.dknpcs.libs.npclib.api.Position;
import org.bukkit.Location;

public final class BukkitPlatformUtil {
    private BukkitPlatformUtil() {
    }

    public static Position positionFromBukkitLegacy(Location location) {
        return new Position(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(),
                location.getWorld().getName());
    }
}
