// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    private static final Map<String, PotionEffectType> BY_NAME = Map.of("REGENERATION", REGENERATION, "SLOWNESS", SLOWNESS);
    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }
}
