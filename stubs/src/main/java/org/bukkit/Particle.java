// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit;

public enum Particle {
    FLAME, CAMPFIRE_COSY_SMOKE, END_ROD, SOUL_FIRE_FLAME, ASH, ENCHANT
}
