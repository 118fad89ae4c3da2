/*
 * Reads three permission tiers (1, 2 and 4 fires by default) from the limits section and picks the
 * highest one a sender holds. none, a blank permission with zero fires, is the starting point, so
 * a sender holding no tier gets 0.
 */
package mcast.campfire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.command.CommandSender;

public record CampfireLimit(String permission, int maxFires) {
    public static CampfireLimit none() {
        return new CampfireLimit("", 0);
    }

    public static List<CampfireLimit> load(McastCampfirePlugin plugin) {
        List<CampfireLimit> limits = new ArrayList<>();
        limits.add(read(plugin, "1", 1));
        limits.add(read(plugin, "2", 2));
        limits.add(read(plugin, "4", 4));
        // Sorted by fire count, although highestFor keeps the largest tier regardless of order.
        limits.sort(Comparator.comparingInt(CampfireLimit::maxFires));
        return List.copyOf(limits);
    }

    public static CampfireLimit highestFor(CommandSender sender, List<CampfireLimit> limits) {
        CampfireLimit highest = none();
        for (CampfireLimit limit : limits) {
            // Blank permissions are skipped, and the strict comparison keeps the first of several
            // equal tiers.
            if (!limit.permission().isBlank()
                    && sender.hasPermission(limit.permission())
                    && limit.maxFires() > highest.maxFires()) {
                highest = limit;
            }
        }
        return highest;
    }

    private static CampfireLimit read(McastCampfirePlugin plugin, String key, int fallbackLimit) {
        String path = "limits." + key + ".";
        return new CampfireLimit(
                plugin.getConfig().getString(path + "permission", "mcast.campfire.limit." + key),
                Math.max(0, plugin.getConfig().getInt(path + "max-fires", fallbackLimit))
        );
    }
}
