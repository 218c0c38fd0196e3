// Stand-in for Bukkit's Creature: a mob that can hold a target.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creature extends Entity {
    private Entity target;

    public Creature(Location location) {
        super(EntityType.ZOMBIE, location);
    }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
}
