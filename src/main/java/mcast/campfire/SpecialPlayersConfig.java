/*
 * Describes a list of named players who get their own ResultConfig. A null section gives a
 * disabled config with no players and the default result.
 */
package mcast.campfire;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public record SpecialPlayersConfig(boolean enabled, Set<String> players, ResultConfig result) {
    public static SpecialPlayersConfig from(ConfigurationSection section) {
        if (section == null) {
            return new SpecialPlayersConfig(false, Set.of(), ResultConfig.from(null));
        }
        Set<String> players = new HashSet<>();
        // Names are trimmed and lower-cased with Locale.ROOT. Blank entries are dropped and
        // duplicates merge, so " Steve" and "steve" count once.
        for (String player : section.getStringList("players")) {
            String normalized = normalize(player);
            if (!normalized.isBlank()) {
                players.add(normalized);
            }
        }
        return new SpecialPlayersConfig(
                section.getBoolean("enabled", false),
                Set.copyOf(players),
                ResultConfig.from(section.getConfigurationSection("result"))
        );
    }

    /**
     * Requires enabled to be true. The lookup normalizes the same way, so "STEVE " matches a
     * stored "steve". A null name becomes "" and never matches, because blank names are never
     * stored.
     */
    public boolean appliesTo(String playerName) {
        return this.enabled && this.players.contains(normalize(playerName));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
