/*
 * Describes one note of a song: when it plays, on which instrument, and how loud and at what
 * pitch. Values read from configuration are clamped.
 */
package mcast.campfire;

import org.bukkit.configuration.ConfigurationSection;

public record CampfireSongEvent(int tick, String instrument, int note, float volume, float pitch) {

    public static CampfireSongEvent from(ConfigurationSection section) {
        if (section == null) {
            // A null section gives a default melody note at pitch 1.0.
            return new CampfireSongEvent(0, "melody", 12, 0.45F, 1.0F);
        }

        int note = clamp(section.getInt("note", 12), 0, 24);
        // An explicit pitch overrides the note. Otherwise the note, clamped to 0..24, is turned
        // into a pitch.
        float pitch = section.isSet("pitch")
                ? (float) section.getDouble("pitch", 1.0D)
                : pitchFromNote(note);

        return new CampfireSongEvent(
                Math.max(0, section.getInt("tick", 0)),
                section.getString("instrument", "melody"),
                note,
                Math.max(0.0F, (float) section.getDouble("volume", 0.45D)),
                Math.max(0.1F, pitch)
        );
    }

    /**
     * Semitones around note 12: note 12 gives 1.0, note 24 gives 2.0, and note 0 gives 0.5.
     */
    private static float pitchFromNote(int note) {
        return (float) Math.pow(2.0D, (note - 12) / 12.0D);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
