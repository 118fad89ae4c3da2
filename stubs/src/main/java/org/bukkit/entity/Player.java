// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;

/** A player whose messages, sounds, effects, damage and particles are printed as "name: ...". */
public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Set<String> permissions;
    private Location location;
    private boolean online = true;
    private double health = 20.0D;

    /** The UUID comes from the name, as on a server in offline mode. */
    public Player(String name, boolean op, Set<String> permissions, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.permissions = permissions;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Op grants every permission here; in Bukkit an op lacks permissions whose default is
        // false or not-op.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        print(ChatColor.stripColor(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print(String.format(Locale.ROOT, "sound %s %.2f %.2f", sound, volume, pitch));
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // The location, offsets and extra are ignored; only the particle and count are printed.
        print("particle " + particle + " " + count);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        print("effect " + effect.getType().getName() + " " + effect.getDuration() + " " + effect.getAmplifier());
        // Always true here, whatever the effect; Bukkit returns whether the effect was added.
        return true;
    }

    public void damage(double amount) {
        health = Math.max(0.0D, health - amount);
        print("damage " + amount + ", health " + health);
    }

    private void print(String line) {
        System.out.println(name + ": " + line);
    }
}
