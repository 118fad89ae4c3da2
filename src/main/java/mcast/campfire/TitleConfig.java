/*
 * Reads a title switch, title and subtitle text, and three timing values from a config section.
 * The defaults are 10, 40 and 20.
 */
package mcast.campfire;

import org.bukkit.configuration.ConfigurationSection;

public record TitleConfig(boolean enabled, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    public static TitleConfig from(ConfigurationSection section) {
        if (section == null) {
            return new TitleConfig(false, "", "", 10, 40, 20);
        }
        // Negative timings are raised to 0, so fadeIn: -5 gives 0. Larger values are kept
        // unchanged.
        return new TitleConfig(
                section.getBoolean("enabled", false),
                section.getString("title", ""),
                section.getString("subtitle", ""),
                Math.max(0, section.getInt("fadeIn", 10)),
                Math.max(0, section.getInt("stay", 40)),
                Math.max(0, section.getInt("fadeOut", 20))
        );
    }
}
