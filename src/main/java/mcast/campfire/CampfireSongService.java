/*
 * Loads the good and dark songs from the songs folder in the data folder, and picks one of them
 * for a scene key.
 */
package mcast.campfire;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public final class CampfireSongService {

    private final McastCampfirePlugin plugin;
    private CampfireSong goodSong;
    private CampfireSong darkSong;

    public CampfireSongService(McastCampfirePlugin plugin) {
        this.plugin = plugin;
        // Songs are loaded at construction, so forScene never returns null after the constructor.
        reload();
    }

    public void reload() {
        goodSong = CampfireSong.load(new File(plugin.getDataFolder(), "songs/good.yml"), "good");
        darkSong = CampfireSong.load(new File(plugin.getDataFolder(), "songs/dark.yml"), "dark");
        plugin.getLogger().info("Loaded campfire songs: " + Map.of(
                "good", goodSong.toString(),
                "dark", darkSong.toString()
        ));
    }

    /**
     * The key is trimmed and compared ignoring case. Only dark, refused, ash and harm select the
     * dark song; any other key, including null, gets the good song.
     */
    public CampfireSong forScene(String sceneKey) {
        String normalized = sceneKey == null ? "" : sceneKey.trim().toLowerCase(Locale.ROOT);

        if (normalized.equals("dark") || normalized.equals("refused") || normalized.equals("ash") || normalized.equals("harm")) {
            return darkSong;
        }

        return goodSong;
    }

    public boolean isDark(String sceneKey) {
        // Compares by reference, so the answer is true only for keys that forScene maps to the
        // dark song.
        return forScene(sceneKey) == darkSong;
    }
}
