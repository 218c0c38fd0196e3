// Stand-in for a Bukkit entity: an id, a UUID, a type, a place and a custom name; shown to players by packets.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private volatile boolean dead;
    private String customName;
    private boolean customNameVisible;

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return dead; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public String getName() {
        return customName != null ? customName : type.name().toLowerCase();
    }

    public void remove() {
        dead = true;
        getWorld().entities.remove(this);
        // Every online player is sent the removal, whatever world they are in. A real server tells
        // only the players tracking the entity.
        for (Player player : Bukkit.getOnlinePlayers()) player.hide(getEntityId());
    }
}
