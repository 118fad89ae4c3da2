/*
 * Holds one configured potion effect and turns it into a Bukkit PotionEffect, but only when its
 * type resolves and is on the given allow list.
 */
package mcast.campfire;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public record EffectEntry(String typeName, int durationSeconds, int amplifier) {

    /**
     * The section must be non-null. The duration is at least 1 second and the amplifier at least
     * 0.
     */
    public static EffectEntry from(ConfigurationSection section) {
        return new EffectEntry(
                section.getString("type", "REGENERATION"),
                Math.max(1, section.getInt("duration-seconds", 6)),
                Math.max(0, section.getInt("amplifier", 0))
        );
    }

    public PotionEffect toPotionEffect(Set<String> allowedEffects) {
        return toPotionEffect(allowedEffects, 0);
    }

    /**
     * Returns null when the type cannot be resolved or is not allowed. Either the configured
     * spelling or the resolved type's name may match the allow list. For example, 6 seconds gives
     * 120 ticks, raised to 200 when minimumDurationTicks is 200.
     */
    public PotionEffect toPotionEffect(Set<String> allowedEffects, int minimumDurationTicks) {
        PotionEffectType type = resolveType(typeName);

        if (type == null) {
            return null;
        }

        String normalized = normalize(typeName);
        String resolved = normalize(type.getName());

        if (!allowedEffects.contains(normalized) && !allowedEffects.contains(resolved)) {
            return null;
        }

        int durationTicks = Math.max(durationSeconds * 20, minimumDurationTicks);
        return new PotionEffect(type, durationTicks, amplifier, true, true, true);
    }

    /**
     * Normalizes the allow-list entries the same way as the type names, so "slowness", "Slowness"
     * and "SLOW-NESS"-style variants compare equally.
     */
    public static Set<String> allowedEffects(List<String> values) {
        Set<String> allowed = new HashSet<>();

        for (String value : values) {
            allowed.add(normalize(value));
        }

        return allowed;
    }

    private static PotionEffectType resolveType(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String normalized = normalize(value);
        PotionEffectType exact = PotionEffectType.getByName(normalized);

        if (exact != null) {
            return exact;
        }

        // Aliases for names that getByName does not find, mapped to the older constant names.
        return switch (normalized) {
            case "SLOWNESS" -> PotionEffectType.getByName("SLOW");
            case "RESISTANCE" -> PotionEffectType.getByName("DAMAGE_RESISTANCE");
            default -> null;
        };
    }

    /**
     * Upper-cases the name and turns spaces and hyphens into underscores, so "damage resistance"
     * and "damage-resistance" both become DAMAGE_RESISTANCE.
     */
    private static String normalize(String value) {
        return value == null
                ? ""
                : value.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }
}
