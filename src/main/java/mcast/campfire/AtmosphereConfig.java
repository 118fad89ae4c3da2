/*
 * Holds the particles and sound played around a fire, read leniently from an atmosphere section. A
 * missing section yields the flame, cosy smoke and crackle preset. An unparseable name falls back
 * for that field only instead of failing the whole load.
 */
package mcast.campfire;

import java.util.Locale;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;

public record AtmosphereConfig(
        Particle particle,
        Particle secondaryParticle,
        Sound sound,
        float volume,
        float pitch
) {
    public static AtmosphereConfig from(ConfigurationSection section) {
        if (section == null) {
            return new AtmosphereConfig(Particle.FLAME, Particle.CAMPFIRE_COSY_SMOKE, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.8F, 1.0F);
        }
        return new AtmosphereConfig(
                parseParticle(section.getString("particle", "FLAME"), Particle.FLAME),
                parseParticle(section.getString("secondary-particle", "CAMPFIRE_COSY_SMOKE"), Particle.CAMPFIRE_COSY_SMOKE),
                parseSound(section.getString("sound", "block.campfire.crackle"), Sound.BLOCK_CAMPFIRE_CRACKLE),
                (float) section.getDouble("volume", 0.8),
                (float) section.getDouble("pitch", 1.0)
        );
    }

    static Particle parseParticle(String value, Particle fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Normalises input so " flame " or "campfire.cosy.smoke" both map to constants:
            // trimmed, upper-cased in the root locale, dots turned to underscores. Unknown names
            // throw from valueOf and are caught below.
            return Particle.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('.', '_'));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    static Sound parseSound(String value, Sound fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Same normalisation as parseParticle, so a dotted key like block.campfire.crackle
            // resolves to BLOCK_CAMPFIRE_CRACKLE.
            return Sound.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('.', '_'));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
