// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    NORMAL, MONITOR
}
