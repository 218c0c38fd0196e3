// Stand-in for Bukkit's ArmorStand: keeps what the plug-ins set on it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ArmorStand extends Entity {
    /**
     * These flags are only stored: nothing reads them and no packet shows them to players, unlike
     * Bukkit.
     */
    private boolean gravity = true, visible = true, small, arms, basePlate = true, marker;
    private ItemStack helmet;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setSmall(boolean small) { this.small = small; }
    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setHelmet(ItemStack helmet) { this.helmet = helmet; }
    public ItemStack getHelmet() { return helmet; }
}
