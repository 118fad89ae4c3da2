/*
 * Loads the message file chosen by the configured language and sends keyed messages to command
 * senders, with the configured prefix and %placeholder% replacement. reload must run before send
 * or text, which the constructor does. Missing keys are sent as the key text itself.
 */
package mcast.campfire;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageService {

    private final McastCampfirePlugin plugin;
    private FileConfiguration messages;
    private String prefix;

    public LanguageService(McastCampfirePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String language = plugin.getConfig().getString("language", "en");

        if (language == null || language.isBlank()) {
            language = "en";
        }

        // If no file exists for the language, the English file is used.
        File file = new File(plugin.getDataFolder(), "language/" + language.toLowerCase() + "_messages.yml");

        if (!file.isFile()) {
            file = new File(plugin.getDataFolder(), "language/en_messages.yml");
        }

        messages = YamlConfiguration.loadConfiguration(file);
        prefix = Text.color(plugin.getConfig().getString("messages.prefix", "&8[&6Mcast Campfire&8] &r"));
    }

    public void send(CommandSender sender, String key, Object... replacements) {
        Object value = messages.get(key);

        // A list value sends one prefixed message per line, and the same replacements apply to
        // each line.
        if (value instanceof List<?> list) {
            for (Object line : list) {
                sender.sendMessage(prefix + apply(String.valueOf(line), replacements));
            }
            return;
        }

        sender.sendMessage(prefix + apply(messages.getString(key, key), replacements));
    }

    public String text(String key, Object... replacements) {
        return apply(messages.getString(key, key), replacements);
    }

    /**
     * Replacements come as alternating name and value pairs. For example ("name", "Ash") turns
     * "%name%" into "Ash", and a trailing unpaired item is ignored. Colour codes are applied after
     * all replacements.
     */
    private static String apply(String raw, Object... replacements) {
        String text = raw == null ? "" : raw;

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace("%" + replacements[i] + "%", String.valueOf(replacements[i + 1]));
        }

        return Text.color(text);
    }

    /**
     * Flattens the map into the name and value pairs that the varargs send expects.
     */
    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        Object[] flat = new Object[replacements.size() * 2];
        int index = 0;

        for (var entry : replacements.entrySet()) {
            flat[index++] = entry.getKey();
            flat[index++] = entry.getValue();
        }

        send(sender, key, flat);
    }
}
