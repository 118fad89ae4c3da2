/*
 * Decides when players receive a fire's result, either by staying near it or by clicking it. A
 * repeating task polls every enabled, burning fire and adds up how long each online player has
 * been within its radius, while click-activated fires arrive through triggerClick from the
 * listener. Both paths meet in trigger, which checks a per-player, per-fire cooldown, applies the
 * result (message, potion effects, damage, sound, scene) and records the cooldown. Stay and
 * cooldown state live in maps keyed by player UUID, then by fire name, and are cleared on stop, on
 * quit and per fire. start must be called to begin polling.
 */
package mcast.campfire;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

public final class CampfireRuntime {
    private final McastCampfirePlugin plugin;
    private final CampfireService campfireService;
    private final CampfireSceneService sceneService;
    /**
     * Null when no polling task is running.
     */
    private BukkitTask task;
    private Set<String> allowedEffects = Set.of();
    private long nightStartTick;
    private long nightEndTick;
    /**
     * Accumulated stay per player and fire, counted in steps of the check interval rather than
     * single ticks.
     */
    private final Map<UUID, Map<String, Integer>> stayTicks = new HashMap<>();
    /**
     * Wall-clock time in milliseconds of the player's last trigger at each fire.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    public CampfireRuntime(McastCampfirePlugin plugin, CampfireService campfireService, CampfireSceneService sceneService) {
        this.plugin = plugin;
        this.campfireService = campfireService;
        this.sceneService = sceneService;
        // Loaded in the constructor so the night window and allowed effects are set before start
        // runs tick.
        reload();
    }

    public void reload() {
        this.allowedEffects = EffectEntry.allowedEffects(plugin.getConfig().getStringList("allowed-effects"));
        // Normalized into one day, so 37000 becomes 13000 and -1000 becomes 23000.
        this.nightStartTick = normalizeDayTick(plugin.getConfig().getLong("night.start-tick", 13000L));
        this.nightEndTick = normalizeDayTick(plugin.getConfig().getLong("night.end-tick", 23000L));
    }

    public void start() {
        // Stopping first keeps repeated start calls from leaving two timers; it also clears all
        // stay progress and cooldowns.
        stop();
        // The interval is floored at 5 ticks (a configured 2 becomes 5) and serves as delay,
        // period and the amount each tick adds to a stay.
        int interval = Math.max(5, plugin.getConfig().getInt("runtime.check-interval-ticks", 20));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(interval), interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        stayTicks.clear();
        cooldowns.clear();
    }

    public void clearPlayer(Player player) {
        stayTicks.remove(player.getUniqueId());
        cooldowns.remove(player.getUniqueId());
        sceneService.stop(player.getUniqueId());
    }

    /**
     * Removes the fire from every player's maps and ends scenes at it; the per-player maps stay in
     * place even when they become empty.
     */
    public void clearFire(String fireName) {
        for (Map<String, Integer> playerStay : stayTicks.values()) {
            playerStay.remove(fireName);
        }
        for (Map<String, Long> playerCooldowns : cooldowns.values()) {
            playerCooldowns.remove(fireName);
        }
        sceneService.stopFire(fireName);
    }

    public void triggerClick(Player player, CampfireDefinition fire) {
        // Mirrors tick's gates but only for click-activated fires, so clicks on stay-based fires
        // do nothing.
        if (!fire.enabled() || !fire.activation().requireClick()) {
            return;
        }
        if (!fire.isBurning()) {
            return;
        }
        if (fire.activation().nightOnly() && !isNight(fire.location())) {
            return;
        }
        trigger(player, fire);
    }

    private void tick(int intervalTicks) {
        for (CampfireDefinition fire : campfireService.all()) {
            if (!fire.enabled()) {
                continue;
            }
            Location location = fire.location();
            if (location == null || location.getWorld() == null) {
                continue;
            }
            if (!fire.isBurning()) {
                // Progress resets when a fire stops burning or leaves its night window, so partial
                // stays do not carry over.
                clearStayForFire(fire.name());
                continue;
            }
            if (fire.activation().nightOnly() && !isNight(location)) {
                clearStayForFire(fire.name());
                continue;
            }
            // Click-activated fires are skipped here, so they never build up stay time.
            if (fire.activation().requireClick()) {
                continue;
            }

            // Compared against distanceSquared to avoid a square root; a radius of 4 gives 16.
            double radiusSquared = fire.activation().radiusBlocks() * fire.activation().radiusBlocks();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getWorld().equals(location.getWorld())) {
                    clearStay(player, fire.name());
                    continue;
                }
                if (player.getLocation().distanceSquared(location) > radiusSquared) {
                    clearStay(player, fire.name());
                    continue;
                }
                // Stay resets while on cooldown, so counting starts from zero once the cooldown
                // ends.
                if (isOnCooldown(player, fire)) {
                    clearStay(player, fire.name());
                    continue;
                }
                // merge adds one interval per check; with interval 25 and requiredStaySeconds 3
                // the threshold is 60, first reached at 75 on the third check.
                int ticks = stayTicks.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                        .merge(fire.name(), intervalTicks, Integer::sum);
                if (ticks >= fire.activation().requiredStaySeconds() * 20) {
                    trigger(player, fire);
                    // Reset after triggering so the next trigger needs a full stay again.
                    clearStay(player, fire.name());
                }
            }
        }
    }

    private void trigger(Player player, CampfireDefinition fire) {
        // Repeated here because the click path reaches trigger without any earlier cooldown check.
        if (isOnCooldown(player, fire)) {
            clearStay(player, fire.name());
            return;
        }
        applyResult(player, fire, fire.resultFor(player.getName()));
        markCooldown(player, fire);
    }

    private void applyResult(Player player, CampfireDefinition fire, ResultConfig result) {
        MessageConfig message = result.message();
        if (message.enabled()) {
            player.sendMessage(Text.color(message.text()));
        }
        // The scene's length in ticks goes into every effect conversion, and effects converted to
        // null are skipped.
        int sceneDurationTicks = sceneService.durationTicks(result.sceneKey());
        for (EffectEntry effect : result.effects()) {
            PotionEffect potionEffect = effect.toPotionEffect(allowedEffects, sceneDurationTicks);
            if (potionEffect != null) {
                player.addPotionEffect(potionEffect);
            }
        }
        DamageConfig damage = result.damage();
        // Damage is applied only when enabled and strictly positive.
        if (damage.enabled() && damage.amount() > 0.0D) {
            player.damage(damage.amount());
        }
        SoundConfig sound = result.sound();
        Sound bukkitSound = sound.sound();
        if (sound.enabled() && bukkitSound != null) {
            player.playSound(player.getLocation(), bukkitSound, sound.volume(), sound.pitch());
        }
        Location location = fire.location();
        if (location != null && location.getWorld() != null) {
            sceneService.play(player, location, result.sceneKey(), fire.name());
        }
    }

    private boolean isOnCooldown(Player player, CampfireDefinition fire) {
        // A fire never triggered defaults to 0, so the elapsed time is huge and it is not on
        // cooldown; computeIfAbsent creates an empty map even on this read.
        long last = cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                .getOrDefault(fire.name(), 0L);
        long elapsedMillis = System.currentTimeMillis() - last;
        // A 30 second cooldown triggered 12000 ms ago gives 12000 < 30000, so still on cooldown; 0
        // seconds never blocks.
        return elapsedMillis < fire.activation().cooldownSeconds() * 1000L;
    }

    private void markCooldown(Player player, CampfireDefinition fire) {
        cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                .put(fire.name(), System.currentTimeMillis());
    }

    private void clearStay(Player player, String fireName) {
        Map<String, Integer> playerStay = stayTicks.get(player.getUniqueId());
        if (playerStay != null) {
            playerStay.remove(fireName);
        }
    }

    private void clearStayForFire(String fireName) {
        for (Map<String, Integer> playerStay : stayTicks.values()) {
            playerStay.remove(fireName);
        }
    }

    /**
     * Both bounds are inclusive; with start 22000 and end 2000 the window wraps, so time 500
     * counts as night.
     */
    private boolean isNight(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        long time = normalizeDayTick(location.getWorld().getTime());
        if (nightStartTick <= nightEndTick) {
            return time >= nightStartTick && time <= nightEndTick;
        }
        // The night window wraps past the end of the day.
        return time >= nightStartTick || time <= nightEndTick;
    }

    /**
     * Java's remainder keeps the sign, so -500 gives -500 and is shifted to 23500.
     */
    private static long normalizeDayTick(long value) {
        long normalized = value % 24000L;
        return normalized < 0L ? normalized + 24000L : normalized;
    }
}
