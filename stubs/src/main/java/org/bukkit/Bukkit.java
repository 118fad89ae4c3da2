// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Server SERVER = new Server();

    private Bukkit() {
    }

    public static Server getServer() {
        return SERVER;
    }

    public static World getWorld(String name) {
        return SERVER.getWorld(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return SERVER.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return SERVER.getScheduler();
    }
}
