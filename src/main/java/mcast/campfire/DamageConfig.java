/*
 * Reads whether damage applies and how much. A missing section means no damage, and negative
 * amounts become 0.
 */
package mcast.campfire;

import org.bukkit.configuration.ConfigurationSection;

public record DamageConfig(boolean enabled, double amount) {

    public static DamageConfig from(ConfigurationSection section) {
        if (section == null) {
            return new DamageConfig(false, 0.0D);
        }

        return new DamageConfig(
                section.getBoolean("enabled", false),
                Math.max(0.0D, section.getDouble("amount", 0.0D))
        );
    }
}
