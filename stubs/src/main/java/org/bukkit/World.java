// Stand-in for a Bukkit world: a name, a spawn point and the entities spawned in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;

public class World {
    private final String name;
    public final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    /** The entity is shown to the world's players on the next tick, once the caller has set it up. */
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case ARMOR_STAND -> new ArmorStand(location);
            case MANNEQUIN -> new Mannequin(location);
            default -> new Entity(type, location);
        };
        entities.add(entity);
        Bukkit.getScheduler().runTask(null, () -> {
            if (!entity.isDead()) {
                for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) player.show(entity);
            }
        });
        return entity;
    }
}
