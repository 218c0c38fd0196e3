// Stand-in for Bukkit's EntityTargetEvent: a mob chose a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTargetEvent extends Event implements Cancellable {
    /**
     * The target is fixed, with no setTarget or reason, unlike Bukkit's event.
     */
    private final Entity entity, target;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }
    public Entity getTarget() { return target; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
