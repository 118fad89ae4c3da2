/*
 * Plays a timed scene for one player at a fire: a timer every 2 ticks shows particles only to that
 * player and advances a song from the song service. The scene ends when the song's duration
 * passes, the player goes offline, or the player changes world or moves out of range. play first
 * stops any scene the player already has, so each player has at most one; activeScenes maps the
 * player to the fire name and task so scenes can be stopped per player, per fire or all at once.
 */
package mcast.campfire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CampfireSceneService {
    private final McastCampfirePlugin plugin;
    private final CampfireSongService songService;
    private final Map<UUID, ActiveScene> activeScenes = new LinkedHashMap<>();

    public CampfireSceneService(McastCampfirePlugin plugin, CampfireSongService songService) {
        this.plugin = plugin;
        this.songService = songService;
        reload();
    }

    public void reload() {
        songService.reload();
    }

    public void play(Player player, Location fireLocation, String sceneKey, String fireName) {
        // The song and dark flag are looked up once, and the running task reuses them for its
        // whole life.
        CampfireSong song = songService.forScene(sceneKey);
        boolean dark = songService.isDark(sceneKey);
        stop(player.getUniqueId());
        BukkitTask[] holder = new BukkitTask[1];
        // The runnable ends itself through stop(playerId), which cancels the task handle stored in
        // activeScenes.
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            // Counts game ticks since the scene started and is always even, because it advances by
            // 2 to match the period.
            private int elapsedTicks;

            @Override
            public void run() {
                // The check uses >, so a run at exactly the duration still plays; a duration of
                // 100 gives 51 runs, from 0 through 100.
                if (!player.isOnline() || elapsedTicks > song.durationTicks()) {
                    stop(player.getUniqueId());
                    return;
                }
                Location playerLocation = player.getLocation();
                // End the scene once the player leaves the world or moves more than 16 blocks away.
                if (!playerLocation.getWorld().equals(fireLocation.getWorld())
                        || playerLocation.distanceSquared(fireLocation) > 256.0D) {
                    stop(player.getUniqueId());
                    return;
                }
                playAura(player, fireLocation, elapsedTicks, dark);
                song.playAt(player, fireLocation, elapsedTicks);
                elapsedTicks += 2;
            }
        }, 0L, 2L);
        // Stored after scheduling; a Bukkit timer first runs on a later tick, so the entry exists
        // before the task can call stop.
        activeScenes.put(player.getUniqueId(), new ActiveScene(fireName, holder[0]));
    }

    public int durationTicks(String sceneKey) {
        return songService.forScene(sceneKey).durationTicks();
    }

    public void stop(UUID playerId) {
        ActiveScene scene = activeScenes.remove(playerId);
        if (scene != null) {
            scene.task().cancel();
        }
    }

    public void stopFire(String fireName) {
        // Iterates a copy because stop removes entries from the map; fire names match
        // case-insensitively.
        for (Map.Entry<UUID, ActiveScene> entry : new ArrayList<>(activeScenes.entrySet())) {
            if (entry.getValue().fireName().equalsIgnoreCase(fireName)) {
                stop(entry.getKey());
            }
        }
    }

    /**
     * Cancels every task before clearing, without going through stop for each player.
     */
    public void stopAll() {
        for (ActiveScene scene : activeScenes.values()) {
            scene.task().cancel();
        }
        activeScenes.clear();
    }

    private record ActiveScene(String fireName, BukkitTask task) {
    }

    /**
     * elapsedTicks is always even, so % 4 fires every second run, % 10 every fifth and % 20 every
     * tenth (once a second).
     */
    private void playAura(Player player, Location fireLocation, int elapsedTicks, boolean dark) {
        Location center = fireLocation.clone().add(0.0D, 0.75D, 0.0D);
        if (dark) {
            if (elapsedTicks % 4 == 0) {
                player.spawnParticle(Particle.SOUL_FIRE_FLAME, center, 6, 0.32D, 0.22D, 0.32D, 0.01D);
                player.spawnParticle(Particle.ASH, center.clone().add(0.0D, 0.2D, 0.0D), 10, 0.45D, 0.35D, 0.45D, 0.01D);
            }
            if (elapsedTicks % 10 == 0) {
                ring(player, fireLocation, elapsedTicks, Particle.SOUL_FIRE_FLAME, 0.9D, 7);
            }
            if (elapsedTicks % 20 == 0) {
                player.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, center.clone().add(0.0D, 0.35D, 0.0D), 3, 0.25D, 0.25D, 0.25D, 0.01D);
            }
            return;
        }
        if (elapsedTicks % 4 == 0) {
            player.spawnParticle(Particle.FLAME, center, 5, 0.26D, 0.18D, 0.26D, 0.01D);
            player.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, center.clone().add(0.0D, 0.2D, 0.0D), 4, 0.24D, 0.25D, 0.24D, 0.01D);
        }
        if (elapsedTicks % 8 == 0) {
            player.spawnParticle(Particle.END_ROD, center.clone().add(0.0D, 0.55D, 0.0D), 3, 0.35D, 0.22D, 0.35D, 0.0D);
        }
        if (elapsedTicks % 10 == 0) {
            ring(player, fireLocation, elapsedTicks, Particle.FLAME, 0.95D, 8);
        }
        if (elapsedTicks % 20 == 0) {
            // Shifting the elapsed time by 10 puts this ring's rotation at a different angle from
            // the flame ring.
            ring(player, fireLocation, elapsedTicks + 10, Particle.ENCHANT, 1.15D, 10);
        }
    }

    /**
     * Spaces points evenly around the fire and rotates them by 0.08 radians per tick; 8 points sit
     * 45 degrees apart, and odd points are raised 0.18 blocks.
     */
    private void ring(Player player, Location fireLocation, int elapsedTicks, Particle particle, double radius, int points) {
        double spin = elapsedTicks * 0.08D;
        for (int i = 0; i < points; i++) {
            double angle = spin + Math.PI * 2.0D * i / points;
            Location point = fireLocation.clone().add(Math.cos(angle) * radius, 0.35D + (i % 2) * 0.18D, Math.sin(angle) * radius);
            player.spawnParticle(particle, point, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }
}
