// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAMPFIRE, SOUL_CAMPFIRE, FIRE, SOUL_FIRE;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
