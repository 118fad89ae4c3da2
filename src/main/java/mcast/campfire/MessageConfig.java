/*
 * Reads a message switch and its text from a config section. A null section gives a disabled
 * message with empty text.
 */
package mcast.campfire;

import org.bukkit.configuration.ConfigurationSection;

public record MessageConfig(boolean enabled, String text) {
    public static MessageConfig from(ConfigurationSection section) {
        if (section == null) {
            return new MessageConfig(false, "");
        }
        return new MessageConfig(section.getBoolean("enabled", false), section.getString("text", ""));
    }
}
