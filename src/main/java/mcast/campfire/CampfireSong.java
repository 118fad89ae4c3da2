/*
 * Loads one song from YAML as a duration, a table from instrument names to sounds, and a list of
 * timed note events, and plays the events due at a given tick. load builds an immutable song.
 * Instrument keys and event instrument names pass through the same normalize step, so a name
 * written "Rhythm-A" in an event matches an instrument declared as "rhythm_a".
 */
package mcast.campfire;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class CampfireSong {

    private final String key;
    private final int durationTicks;
    private final Map<String, Sound> instruments;
    private final List<CampfireSongEvent> events;

    private CampfireSong(String key, int durationTicks, Map<String, Sound> instruments, List<CampfireSongEvent> events) {
        this.key = key;
        this.durationTicks = durationTicks;
        this.instruments = instruments;
        this.events = events;
    }

    public static CampfireSong load(File file, String fallbackKey) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String key = config.getString("key", fallbackKey);
        // The duration is at least 40 ticks; a missing value means 400.
        int durationTicks = Math.max(40, config.getInt("duration-ticks", 400));
        Map<String, Sound> instruments = new LinkedHashMap<>();

        ConfigurationSection instrumentsSection = config.getConfigurationSection("instruments");

        if (instrumentsSection != null) {
            for (String instrumentKey : instrumentsSection.getKeys(false)) {
                // An unparsable sound name falls back to the note-block guitar.
                Sound sound = AtmosphereConfig.parseSound(
                        instrumentsSection.getString(instrumentKey, "block.note_block.guitar"),
                        Sound.BLOCK_NOTE_BLOCK_GUITAR
                );

                instruments.put(normalize(instrumentKey), sound);
            }
        }

        // Used when the section is missing or empty, so default events that name melody or rhythm
        // instruments still sound.
        if (instruments.isEmpty()) {
            instruments.put("melody", Sound.BLOCK_NOTE_BLOCK_GUITAR);
            instruments.put("rhythm_a", Sound.BLOCK_NOTE_BLOCK_HAT);
            instruments.put("rhythm_b", Sound.BLOCK_NOTE_BLOCK_SNARE);
        }

        List<CampfireSongEvent> events = new ArrayList<>();

        for (Map<?, ?> row : config.getMapList("events")) {
            // Each raw map from the list is copied into a configuration section so
            // CampfireSongEvent.from can read it with typed getters and defaults.
            MemoryConfiguration section = new MemoryConfiguration();

            for (Map.Entry<?, ?> entry : row.entrySet()) {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }

            events.add(CampfireSongEvent.from(section));
        }

        // Events are sorted by tick, and the song then keeps unmodifiable copies of both
        // collections.
        events.sort(Comparator.comparingInt(CampfireSongEvent::tick));
        return new CampfireSong(key, durationTicks, Map.copyOf(instruments), List.copyOf(events));
    }

    public int durationTicks() {
        return durationTicks;
    }

    /**
     * Plays only events whose tick equals elapsedTicks exactly, so a tick the caller never passes
     * is never played. Events naming an unknown instrument are skipped silently.
     */
    public void playAt(Player player, Location location, int elapsedTicks) {
        for (CampfireSongEvent event : events) {
            if (event.tick() != elapsedTicks) {
                continue;
            }

            Sound sound = instruments.get(normalize(event.instrument()));

            if (sound != null) {
                player.playSound(location, sound, event.volume(), event.pitch());
            }
        }
    }

    @Override
    public String toString() {
        return key + " (" + events.size() + " events)";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
