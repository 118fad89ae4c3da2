/*
 * Builds a fire's activation settings (radius, stay time, cooldown, click and night flags) from
 * its own config section. Each key falls back to the plugin-wide defaults.activation section, then
 * to a hard-coded value. The three private readers share one lookup order, so a key set in the
 * fire's own section wins even when the defaults section also has it.
 */
package mcast.campfire;

import org.bukkit.configuration.ConfigurationSection;

public record ActivationConfig(
        double radiusBlocks,
        int requiredStaySeconds,
        int cooldownSeconds,
        boolean requireClick,
        boolean nightOnly
) {
    public static ActivationConfig from(ConfigurationSection section, McastCampfirePlugin plugin) {
        ConfigurationSection defaults = plugin.getConfig().getConfigurationSection("defaults.activation");
        double radius = getDouble(section, defaults, "radius-blocks", 3.5);
        int stay = getInt(section, defaults, "required-stay-seconds", 8);
        int cooldown = getInt(section, defaults, "cooldown-seconds", 60);
        boolean click = getBoolean(section, defaults, "require-click", false);
        boolean nightOnly = getBoolean(section, defaults, "night-only", true);
        // Clamps after lookup: a radius of 0.2 becomes 0.5 and a stay of -3 becomes 0, so negative
        // or tiny values never reach the record.
        return new ActivationConfig(Math.max(0.5, radius), Math.max(0, stay), Math.max(0, cooldown), click, nightOnly);
    }

    private static double getDouble(ConfigurationSection section, ConfigurationSection defaults, String key, double fallback) {
        // Checking isSet first means an explicit value in the fire's section, even 0 or false,
        // overrides the shared default.
        if (section != null && section.isSet(key)) {
            return section.getDouble(key, fallback);
        }
        return defaults == null ? fallback : defaults.getDouble(key, fallback);
    }

    private static int getInt(ConfigurationSection section, ConfigurationSection defaults, String key, int fallback) {
        if (section != null && section.isSet(key)) {
            return section.getInt(key, fallback);
        }
        return defaults == null ? fallback : defaults.getInt(key, fallback);
    }

    private static boolean getBoolean(ConfigurationSection section, ConfigurationSection defaults, String key, boolean fallback) {
        if (section != null && section.isSet(key)) {
            return section.getBoolean(key, fallback);
        }
        return defaults == null ? fallback : defaults.getBoolean(key, fallback);
    }
}
