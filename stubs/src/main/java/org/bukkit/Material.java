// Stand-in for Bukkit's Material: the items the plug-ins name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    PLAYER_HEAD, STONE;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
