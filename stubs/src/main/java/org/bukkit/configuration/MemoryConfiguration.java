// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.configuration;

public class MemoryConfiguration extends ConfigurationSection {
}
