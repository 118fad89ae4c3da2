// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit;

public enum Sound {
    BLOCK_CAMPFIRE_CRACKLE, BLOCK_AMETHYST_BLOCK_CHIME, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_BLAZE_HURT,
    BLOCK_NOTE_BLOCK_GUITAR, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_SNARE, BLOCK_NOTE_BLOCK_BASS
}
