// Stand-in for Bukkit's EntityType (MANNEQUIN is Paper 26's player-shaped entity).
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, PLAYER, MANNEQUIN, ZOMBIE
}
