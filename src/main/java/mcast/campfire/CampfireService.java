/*
 * Keeps an in-memory index of campfire definitions, one YAML file per fire under the data folder's
 * fires directory, keyed by trimmed lower-case name. reload rebuilds the index in a fixed order:
 * it makes sure storage exists, backfills missing or duplicate creation metadata on disk, loads
 * each non-empty file sorted by file name, and then records whether the auditable fires carry
 * usable creation order. createFire, deleteFire and the refused-player methods change both disk
 * and index. The refused-player methods do this by rewriting the file and calling reload. Lookups
 * by name and by block read only the index, so they see disk changes only after reload or after
 * this class's own writers.
 */
package mcast.campfire;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CampfireService {

    private final McastCampfirePlugin plugin;
    private final File firesDirectory;
    /**
     * Keyed by normalize(name), so lookups are case-insensitive. Iteration follows insertion
     * order: file-name order after reload, with fires created later appended at the end.
     */
    private final Map<String, CampfireDefinition> fires = new LinkedHashMap<>();
    /**
     * Reset to true by reload. A failed metadata save during migration clears it, and
     * validateCreationOrder can only keep or clear it, never set it again.
     */
    private boolean stableCreationOrder;

    public CampfireService(McastCampfirePlugin plugin) {
        this.plugin = plugin;
        this.firesDirectory = new File(plugin.getDataFolder(), "fires");
    }

    public void ensureStorage() {
        if (!firesDirectory.isDirectory()) {
            // The result of mkdirs is not checked; when the directory cannot be made, listFiles in
            // reload returns null and the index stays empty.
            firesDirectory.mkdirs();
        }

        File template = new File(firesDirectory, "template-fire.yml");
        if (!template.isFile()) {
            // Passing false to saveResource keeps an existing template untouched.
            plugin.saveResource("fires/template-fire.yml", false);
        }
    }

    public void reload() {
        ensureStorage();
        fires.clear();
        // Must be set before migrateCreationOrder runs, because that method only lowers the flag
        // on a save failure.
        stableCreationOrder = true;

        File[] files = firesDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));

        // listFiles returns null on an I/O error or a missing directory. The index then stays
        // empty and the flag stays true.
        if (files == null) {
            return;
        }
        // Migration rewrites files on disk but returns the same File list, so the loop below reads
        // the updated metadata.
        List<File> sorted = migrateCreationOrder(new ArrayList<>(List.of(files)));
        // Plain case-sensitive name order sets the insertion order, which findByBlock depends on
        // when two fires share a block.
        sorted.sort(Comparator.comparing(File::getName));

        for (File file : sorted) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Files that parse to no keys (empty or unreadable) are skipped. Two files whose names
            // normalize to the same key overwrite each other, and the later file name wins.
            if (config.getKeys(false).isEmpty()) {
                continue;
            }
            CampfireDefinition definition = CampfireDefinition.from(file, config, plugin);
            fires.put(normalize(definition.name()), definition);
        }
        stableCreationOrder = validateCreationOrder();
    }

    public List<CampfireDefinition> all() {
        return List.copyOf(fires.values());
    }

    public List<CampfireDefinition> auditableFires() {
        // Fires without an owner UUID are left out, so validateCreationOrder only checks owned
        // fires.
        return fires.values().stream()
                .filter(fire -> fire.ownerUuid() != null)
                .toList();
    }

    public boolean hasStableCreationOrder() {
        return stableCreationOrder;
    }

    public List<String> names() {
        return fires.values().stream()
                .map(CampfireDefinition::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public List<String> namesOwnedBy(UUID ownerId) {
        return fires.values().stream()
                .filter(fire -> fire.isOwnedBy(ownerId))
                .map(CampfireDefinition::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public int countOwnedBy(UUID ownerId) {
        int count = 0;

        for (CampfireDefinition fire : fires.values()) {
            if (fire.isOwnedBy(ownerId)) {
                count++;
            }
        }

        return count;
    }

    public CampfireDefinition get(String name) {
        return fires.get(normalize(name));
    }

    public boolean exists(String name) {
        return fires.containsKey(normalize(name));
    }

    /**
     * Returns the first enabled fire at this block in index order, or null. Disabled fires are
     * ignored here but still appear in findAllStoredByBlock.
     */
    public CampfireDefinition findByBlock(Location location) {
        for (CampfireDefinition fire : fires.values()) {
            if (fire.enabled() && fire.sameBlock(location)) {
                return fire;
            }
        }

        return null;
    }

    public List<CampfireDefinition> findAllStoredByBlock(Location location) {
        return fires.values().stream()
                .filter(fire -> fire.sameBlock(location))
                .toList();
    }

    /**
     * Throws IOException when the cleaned name is already indexed or its file already exists. For
     * example "My Fire!" becomes "my-fire-", stored as my-fire-.yml. The block type is read from
     * the world at call time, and the file is saved before the definition is indexed.
     */
    public CampfireDefinition createFire(String name, Location blockLocation, UUID ownerUuid, String ownerName) throws IOException {
        String cleanName = cleanName(name);
        File file = new File(firesDirectory, cleanName + ".yml");
        if (exists(cleanName) || file.exists()) {
            throw new IOException("Fire already exists: " + cleanName);
        }

        YamlConfiguration config = new YamlConfiguration();
        Material block = blockLocation.getBlock().getType();

        config.set("name", cleanName);
        config.set("display-name", "&6" + cleanName);
        // A null owner is written as an empty string rather than left out, so the key is always
        // present.
        config.set("owner-uuid", ownerUuid == null ? "" : ownerUuid.toString());
        config.set("owner-name", ownerName == null ? "" : ownerName);
        // Computed from the index alone, so it is one more than the highest order currently
        // loaded.
        config.set("created-order", nextCreatedOrder());
        config.set("created-at", System.currentTimeMillis());
        config.set("world", blockLocation.getWorld().getName());
        config.set("x", blockLocation.getBlockX());
        config.set("y", blockLocation.getBlockY());
        config.set("z", blockLocation.getBlockZ());
        config.set("block", block.name());
        config.set("enabled", true);

        // Activation settings are copied from the plugin's defaults section at creation time, so
        // later changes to the defaults do not affect existing fires.
        config.set("activation.radius-blocks", plugin.getConfig().getDouble("defaults.activation.radius-blocks", 3.5D));
        config.set("activation.required-stay-seconds", plugin.getConfig().getInt("defaults.activation.required-stay-seconds", 8));
        config.set("activation.cooldown-seconds", plugin.getConfig().getInt("defaults.activation.cooldown-seconds", 240));
        config.set("activation.require-click", plugin.getConfig().getBoolean("defaults.activation.require-click", false));
        config.set("activation.night-only", plugin.getConfig().getBoolean("defaults.activation.night-only", true));

        config.set("atmosphere.particle", "FLAME");
        config.set("atmosphere.secondary-particle", "CAMPFIRE_COSY_SMOKE");
        config.set("atmosphere.sound", "block.campfire.crackle");
        config.set("atmosphere.volume", 0.8D);
        config.set("atmosphere.pitch", 1.0D);

        config.set("default-result.scene", "good");
        config.set("default-result.message.enabled", true);
        config.set("default-result.message.text", "&6The fire steadied you for a while.");
        config.set("default-result.effects", List.of(Map.of("type", "REGENERATION", "duration-seconds", 6, "amplifier", 0)));
        config.set("default-result.damage.enabled", false);
        config.set("default-result.damage.amount", 0.0D);
        config.set("default-result.sound.enabled", true);
        config.set("default-result.sound.name", "block.amethyst_block.chime");
        config.set("default-result.sound.volume", 0.7D);
        config.set("default-result.sound.pitch", 1.15D);

        config.set("special-players.enabled", false);
        config.set("special-players.players", List.of());
        config.set("special-players.result.mode", "harm");
        config.set("special-players.result.scene", "dark");
        config.set("special-players.result.message.enabled", true);
        config.set("special-players.result.message.text", "&cThis fire does not welcome you.");
        config.set("special-players.result.effects", List.of(Map.of("type", "SLOWNESS", "duration-seconds", 4, "amplifier", 0)));
        config.set("special-players.result.damage.enabled", true);
        config.set("special-players.result.damage.amount", 2.0D);
        config.set("special-players.result.sound.enabled", true);
        config.set("special-players.result.sound.name", "entity.blaze.hurt");
        config.set("special-players.result.sound.volume", 0.8D);
        config.set("special-players.result.sound.pitch", 0.7D);

        // If saving fails, the exception propagates and the index is left unchanged.
        config.save(file);

        CampfireDefinition definition = CampfireDefinition.from(file, config, plugin);
        fires.put(normalize(definition.name()), definition);
        return definition;
    }

    /**
     * Returns false when the name is unknown or an existing file cannot be deleted. A definition
     * whose file is already missing is still removed from the index and reports true.
     */
    public boolean deleteFire(String name) {
        CampfireDefinition fire = get(name);

        if (fire == null) {
            return false;
        }

        if (fire.file().isFile() && !fire.file().delete()) {
            return false;
        }

        fires.remove(normalize(name));
        return true;
    }

    /**
     * Gives every non-empty fire file, except the template, a unique positive created-order and a
     * positive created-at, oldest first. For example, with orders 3, 3 and 0 in created-at order,
     * the first 3 is kept, the duplicate becomes 4, and the 0 becomes 5. Only files that needed a
     * change are rewritten.
     */
    private List<File> migrateCreationOrder(List<File> files) {
        List<MigrationEntry> entries = files.stream()
                .filter(file -> !"template-fire.yml".equalsIgnoreCase(file.getName()))
                .map(this::migrationEntry)
                .filter(entry -> !entry.config().getKeys(false).isEmpty())
                .sorted(Comparator.comparingLong(MigrationEntry::createdAt)
                        .thenComparing(candidate -> candidate.file().getName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        // New orders start above the highest existing one, so orders that are already valid are
        // never reused.
        long nextOrder = entries.stream().mapToLong(MigrationEntry::createdOrder).max().orElse(0L);
        Set<Long> acceptedOrders = new HashSet<>();

        for (MigrationEntry entry : entries) {
            long order = entry.createdOrder();
            // add returns false for an order already taken by an older fire, so the later
            // duplicate is renumbered.
            boolean needsOrder = order <= 0L || !acceptedOrders.add(order);
            boolean needsCreatedAt = entry.config().getLong("created-at", 0L) <= 0L;
            if (!needsOrder && !needsCreatedAt) {
                continue;
            }

            if (needsOrder) {
                order = ++nextOrder;
                acceptedOrders.add(order);
                entry.config().set("created-order", order);
            }
            if (needsCreatedAt) {
                // Writes the fallback time chosen in migrationEntry, so the sort above and the
                // stored value agree.
                entry.config().set("created-at", entry.createdAt());
            }

            try {
                saveSafely(entry.file(), entry.config());
                plugin.getLogger().info("Added stable creation metadata to fire " + entry.file().getName() + '.');
            } catch (IOException exception) {
                // The run continues with the other files, but reload will report the order as
                // unstable.
                stableCreationOrder = false;
                plugin.getLogger().warning("Could not migrate creation metadata for "
                        + entry.file().getName() + "; remote audit will not remove fires: "
                        + exception.getMessage());
            }
        }

        return files;
    }

    private MigrationEntry migrationEntry(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        long persistedCreatedAt = config.getLong("created-at", 0L);
        // The filesystem time is read for every file, even when the persisted created-at is used.
        long filesystemCreatedAt = filesystemCreatedAt(file);
        return new MigrationEntry(
                file,
                config,
                config.getLong("created-order", 0L),
                persistedCreatedAt > 0L ? persistedCreatedAt : filesystemCreatedAt
        );
    }

    /**
     * Falls back from the file's creation time to its last-modified time and then to the current
     * time, so the result is always positive.
     */
    private long filesystemCreatedAt(File file) {
        try {
            long createdAt = Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime()
                    .toMillis();
            if (createdAt > 0L) {
                return createdAt;
            }
        } catch (IOException ignored) {
        }

        long modifiedAt = file.lastModified();
        return modifiedAt > 0L ? modifiedAt : System.currentTimeMillis();
    }

    /**
     * Writes to a sibling temporary file first, so a failed save cannot truncate the original
     * file.
     */
    private void saveSafely(File file, YamlConfiguration config) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".migration.tmp");
        config.save(temporary);
        try {
            Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // Runs only when the filesystem cannot move atomically. The replacement is then not
            // atomic.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this finds nothing. It only cleans up a temporary file left
            // behind when a move failed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Fails on the first owned fire with a non-positive order or created-at, or with an order
     * another owned fire already uses. Otherwise it keeps the flag set during migration.
     */
    private boolean validateCreationOrder() {
        Set<Long> orders = new HashSet<>();
        for (CampfireDefinition fire : auditableFires()) {
            if (fire.createdOrder() <= 0L || fire.createdAt() <= 0L || !orders.add(fire.createdOrder())) {
                return false;
            }
        }
        return stableCreationOrder;
    }

    private long nextCreatedOrder() {
        // An empty index yields 1.
        return fires.values().stream()
                .mapToLong(CampfireDefinition::createdOrder)
                .max()
                .orElse(0L) + 1L;
    }


    private record MigrationEntry(File file, YamlConfiguration config, long createdOrder, long createdAt) {
    }

    /**
     * Returns false for an unknown fire and throws when its file reads as empty. Names from the
     * file come first and then the new ones. Duplicates are dropped case-insensitively, and the
     * first spelling is kept.
     */
    public boolean addRefusedPlayers(String fireName, List<String> players) throws IOException {
        CampfireDefinition fire = get(fireName);

        if (fire == null) {
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(fire.file());
        if (config.getKeys(false).isEmpty()) {
            throw new IOException("Cannot read " + fire.file().getName());
        }
        Map<String, String> refusedPlayers = new LinkedHashMap<>();

        for (String player : config.getStringList("special-players.players")) {
            addPlayerName(refusedPlayers, player);
        }

        for (String player : players) {
            addPlayerName(refusedPlayers, player);
        }

        List<String> mergedPlayers = List.copyOf(refusedPlayers.values());
        // The list is turned on exactly when it holds at least one name.
        config.set("special-players.enabled", !mergedPlayers.isEmpty());
        config.set("special-players.players", mergedPlayers);
        config.save(fire.file());
        // Reload rebuilds every definition from disk, so the index reflects the new list. This
        // also reruns migration.
        reload();

        return true;
    }

    /**
     * Same preconditions as addRefusedPlayers. The rest of the file is preserved, and only the
     * special-players toggle and list are reset.
     */
    public boolean clearRefusedPlayers(String fireName) throws IOException {
        CampfireDefinition fire = get(fireName);

        if (fire == null) {
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(fire.file());
        if (config.getKeys(false).isEmpty()) {
            throw new IOException("Cannot read " + fire.file().getName());
        }
        config.set("special-players.enabled", false);
        config.set("special-players.players", List.of());
        config.save(fire.file());
        reload();

        return true;
    }

    private static void addPlayerName(Map<String, String> players, String value) {
        // Null and blank entries are dropped, and surrounding spaces are trimmed before storing.
        String playerName = value == null ? "" : value.trim();

        if (playerName.isBlank()) {
            return;
        }

        players.putIfAbsent(normalize(playerName), playerName);
    }

    /**
     * Lower-cases the name, turns every character outside a-z, 0-9, '_' and '-' into '-', then
     * strips leading characters that are not a letter or digit. For example "..Camp" becomes
     * "--camp" and then "camp". An empty result becomes "campfire", and anything longer than 64
     * characters is cut to 64.
     */
    private static String cleanName(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_-]", "-");
        clean = clean.replaceAll("^[^a-z0-9]+", "");

        if (clean.isBlank()) {
            clean = "campfire";
        }

        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
