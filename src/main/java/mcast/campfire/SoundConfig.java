/*
 * Reads a sound switch, a sound, a volume and a pitch from a config section. A null section or a
 * missing key falls back to the amethyst chime at 0.7 volume and 1.0 pitch.
 */
package mcast.campfire;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;

public record SoundConfig(boolean enabled, Sound sound, float volume, float pitch) {
    public static SoundConfig from(ConfigurationSection section) {
        if (section == null) {
            return new SoundConfig(false, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7F, 1.0F);
        }
        // The name is resolved by AtmosphereConfig.parseSound, with the chime as its fallback.
        // Volume and pitch are read as doubles and cast to float without clamping.
        return new SoundConfig(
                section.getBoolean("enabled", false),
                AtmosphereConfig.parseSound(section.getString("name", "block.amethyst_block.chime"), Sound.BLOCK_AMETHYST_BLOCK_CHIME),
                (float) section.getDouble("volume", 0.7D),
                (float) section.getDouble("pitch", 1.0D)
        );
    }
}
