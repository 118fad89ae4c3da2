/*
 * Builds one outcome from a config section: the mode, a scene key, title, message, effect list,
 * damage and sound. Each sub-part is parsed by its own record.
 */
package mcast.campfire;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

public record ResultConfig(
        String mode,
        String sceneKey,
        TitleConfig title,
        MessageConfig message,
        List<EffectEntry> effects,
        DamageConfig damage,
        SoundConfig sound
) {
    public static ResultConfig from(ConfigurationSection section) {
        if (section == null) {
            // When the section is null, the result uses mode "default", scene "warmth", and
            // disabled title, message, damage and sound, with no effects.
            return new ResultConfig("default", "warmth", new TitleConfig(false, "", "", 10, 40, 20),
                    new MessageConfig(false, ""), List.of(), new DamageConfig(false, 0.0D),
                    new SoundConfig(false, null, 0.0F, 1.0F));
        }
        List<EffectEntry> effects = new ArrayList<>();
        // Each entry of the effects list is a plain map. It is copied into a MemoryConfiguration,
        // with keys converted by String.valueOf, so that EffectEntry.from can read it as a
        // section.
        for (Map<?, ?> map : section.getMapList("effects")) {
            ConfigurationSection effectSection = new MemoryConfiguration();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                effectSection.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            effects.add(EffectEntry.from(effectSection));
        }
        // The scene key falls back to the mode, and falls back to "warmth" only when mode is also
        // absent. For example, mode: dark with no scene gives sceneKey "dark". List.copyOf makes
        // the stored effects list unmodifiable.
        return new ResultConfig(
                section.getString("mode", "default"),
                section.getString("scene", section.getString("mode", "warmth")),
                TitleConfig.from(section.getConfigurationSection("title")),
                MessageConfig.from(section.getConfigurationSection("message")),
                List.copyOf(effects),
                DamageConfig.from(section.getConfigurationSection("damage")),
                SoundConfig.from(section.getConfigurationSection("sound"))
        );
    }
}
