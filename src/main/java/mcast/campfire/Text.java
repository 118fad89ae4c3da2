/*
 * Converts & colour codes in text to chat colours; null gives an empty string.
 */
package mcast.campfire;

import org.bukkit.ChatColor;

public final class Text {
    private Text() {
    }

    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
