/*
 * Prepares config.yml and the bundled language, song and readme files, then builds the campfire
 * services in dependency order, wires the campfire command and event listener, and starts the
 * runtime and audit tasks. The service fields are set once in onEnable and shared by
 * reloadCampfire, removeFireCompletely and onDisable. reloadCampfire repeats the file migrations
 * and then reloads each service in place, keeping the same instances. onDisable checks each field
 * for null, because onEnable may have stopped before assigning all of them.
 */
package mcast.campfire;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class McastCampfirePlugin extends JavaPlugin {
    /**
     * These revisions are compared with the resource-revision key inside the copies in the data
     * folder. Raising one makes updateBundledResource back up and overwrite every older copy of
     * that kind of file.
     */
    private static final int LANGUAGE_RESOURCE_REVISION = 3;
    private static final int SONG_RESOURCE_REVISION = 2;
    private CampfireService campfireService;
    private SelectionManager selectionManager;
    private CampfireRuntime campfireRuntime;
    private CampfireSceneService campfireSceneService;
    private CampfireSongService campfireSongService;
    private CampfireAuditService campfireAuditService;
    private LanguageService languageService;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes config.yml only when it is absent, so the migrations below
        // always have a file to read.
        saveDefaultConfig();
        migrateLimitConfig();
        migrateAuditConfig();
        saveResourceIfMissing("README_Mcast-Campfire.txt");
        saveResourceIfMissing("README_Mcast-Campfire_cs.txt");
        updateBundledResource("language/en_messages.yml", LANGUAGE_RESOURCE_REVISION);
        updateBundledResource("language/cs_messages.yml", LANGUAGE_RESOURCE_REVISION);
        updateBundledResource("songs/good.yml", SONG_RESOURCE_REVISION);
        updateBundledResource("songs/dark.yml", SONG_RESOURCE_REVISION);
        // The order is set by the constructors: storage is prepared and fires are loaded before
        // the runtime receives the service, the scene service needs the song service, and the
        // runtime needs both.
        campfireService = new CampfireService(this);
        campfireService.ensureStorage();
        campfireService.reload();
        selectionManager = new SelectionManager();
        languageService = new LanguageService(this);
        campfireSongService = new CampfireSongService(this);
        campfireSceneService = new CampfireSceneService(this, campfireSongService);
        campfireRuntime = new CampfireRuntime(this, campfireService, campfireSceneService);
        campfireRuntime.start();

        CampfireCommand campfireCommand = new CampfireCommand(this, campfireService, selectionManager, campfireRuntime, languageService);
        // getCommand returns null when plugin.yml does not declare "campfire". In that case no
        // executor or tab completer is attached.
        PluginCommand command = getCommand("campfire");
        if (command != null) {
            command.setExecutor(campfireCommand);
            command.setTabCompleter(campfireCommand);
        }

        getServer().getPluginManager().registerEvents(new CampfireListener(this, campfireService, selectionManager, campfireRuntime, languageService), this);
        // The audit service is created and started last, after the fire definitions have been
        // loaded.
        campfireAuditService = new CampfireAuditService(this, campfireService);
        campfireAuditService.start();
        getLogger().info("Mcast-Campfire is enabled with " + campfireService.all().size() + " fire definition(s).");
    }

    @Override
    public void onDisable() {
        // Shutdown runs in reverse dependency order: audit first, then the runtime, then any
        // running scenes, and finally the pending selections.
        if (campfireAuditService != null) {
            campfireAuditService.stop();
        }
        if (campfireRuntime != null) {
            campfireRuntime.stop();
        }
        if (campfireSceneService != null) {
            campfireSceneService.stopAll();
        }
        if (selectionManager != null) {
            selectionManager.clear();
        }
        getLogger().info("Mcast-Campfire is disabled.");
    }

    /**
     * Audit is stopped before anything is reloaded and started again only at the very end. The
     * runtime is reloaded and then started again, just as onEnable starts it.
     */
    public void reloadCampfire() {
        if (campfireAuditService != null) {
            campfireAuditService.stop();
        }
        reloadConfig();
        migrateLimitConfig();
        migrateAuditConfig();
        saveResourceIfMissing("README_Mcast-Campfire.txt");
        saveResourceIfMissing("README_Mcast-Campfire_cs.txt");
        updateBundledResource("language/en_messages.yml", LANGUAGE_RESOURCE_REVISION);
        updateBundledResource("language/cs_messages.yml", LANGUAGE_RESOURCE_REVISION);
        updateBundledResource("songs/good.yml", SONG_RESOURCE_REVISION);
        updateBundledResource("songs/dark.yml", SONG_RESOURCE_REVISION);
        // Fire definitions and language are reloaded before scenes and the runtime, which read
        // them.
        campfireService.reload();
        languageService.reload();
        // Scenes that are playing are stopped before their definitions are reloaded.
        campfireSceneService.stopAll();
        campfireSceneService.reload();
        campfireRuntime.reload();
        campfireRuntime.start();
        if (campfireAuditService != null) {
            campfireAuditService.start();
        }
    }

    /**
     * Returns false without touching the runtime when deleteFire reports failure. On success, it
     * also clears the runtime state kept under the same fire name.
     */
    public boolean removeFireCompletely(String fireName) {
        if (!campfireService.deleteFire(fireName)) {
            return false;
        }
        campfireRuntime.clearFire(fireName);
        return true;
    }

    /**
     * isFile is also false for a directory at this path. saveResource is called with
     * replace=false.
     */
    private void saveResourceIfMissing(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.isFile()) {
            saveResource(path, false);
        }
    }

    private void migrateLimitConfig() {
        // A config with no top-level keys is left alone.
        if (getConfig().getKeys(false).isEmpty()) {
            return;
        }
        boolean changed = false;
        // When the limits section is missing, three default entries keyed 1, 2 and 4 are written,
        // each with a permission and a max-fires value. Any legacy tiers section is removed. The
        // file is saved at most once, and only if either step changed it.
        if (!getConfig().isConfigurationSection("limits")) {
            getConfig().set("limits.1.permission", "mcast.campfire.limit.1");
            getConfig().set("limits.1.max-fires", 1);
            getConfig().set("limits.2.permission", "mcast.campfire.limit.2");
            getConfig().set("limits.2.max-fires", 2);
            getConfig().set("limits.4.permission", "mcast.campfire.limit.4");
            getConfig().set("limits.4.max-fires", 4);
            changed = true;
        }
        if (getConfig().isConfigurationSection("tiers")) {
            getConfig().set("tiers", null);
            changed = true;
        }
        if (changed) {
            saveConfig();
            getLogger().info("Updated campfire ownership limits in config.yml.");
        }
    }

    private void migrateAuditConfig() {
        if (getConfig().getKeys(false).isEmpty()) {
            return;
        }
        boolean changed = false;
        // contains with ignoreDefault=true checks only values in the loaded file, not the
        // defaults. So a key is added even when the jar defaults would supply it.
        if (!getConfig().contains("audit.enabled", true)) {
            getConfig().set("audit.enabled", false);
            changed = true;
        }
        if (!getConfig().contains("audit.endpoint", true)) {
            getConfig().set("audit.endpoint", "");
            changed = true;
        }
        if (!getConfig().contains("audit.token", true)) {
            getConfig().set("audit.token", "");
            changed = true;
        }
        if (!getConfig().contains("audit.startup-delay-ticks", true)) {
            getConfig().set("audit.startup-delay-ticks", 20);
            changed = true;
        }
        if (!getConfig().contains("audit.connect-timeout-seconds", true)) {
            getConfig().set("audit.connect-timeout-seconds", 5);
            changed = true;
        }
        if (!getConfig().contains("audit.request-timeout-seconds", true)) {
            getConfig().set("audit.request-timeout-seconds", 10);
            changed = true;
        }
        if (changed) {
            saveConfig();
            getLogger().info("Added Campfire audit settings to config.yml.");
        }
    }

    /**
     * A missing file is copied from the jar as is. An existing file is read for resource-revision,
     * which counts as 0 when the key is absent, and it is left alone when that revision already
     * reaches the target.
     */
    private void updateBundledResource(String path, int targetRevision) {
        File file = new File(getDataFolder(), path);
        if (!file.isFile()) {
            saveResource(path, false);
            return;
        }

        int currentRevision = YamlConfiguration.loadConfiguration(file)
                .getInt("resource-revision", 0);
        if (currentRevision >= targetRevision) {
            return;
        }

        // The backup sits next to the file. For example, songs/good.yml with target 2 is backed up
        // as good-before-revision-2.yml. A name with no dot after its first character keeps the
        // whole name and gets no suffix.
        String fileName = file.getName();
        int extension = fileName.lastIndexOf('.');
        String baseName = extension > 0 ? fileName.substring(0, extension) : fileName;
        String suffix = extension > 0 ? fileName.substring(extension) : "";
        File backup = new File(file.getParentFile(), baseName + "-before-revision-" + targetRevision + suffix);
        try {
            // An existing backup for this revision is kept rather than overwritten, but the
            // resource itself is still replaced.
            if (!backup.isFile()) {
                Files.copy(file.toPath(), backup.toPath());
            }
            saveResource(path, true);
            getLogger().info("Updated bundled resource " + path + "; previous file saved as " + backup.getName() + ".");
        } catch (IOException exception) {
            getLogger().warning("Could not back up bundled resource " + path + ": " + exception.getMessage());
        }
    }
}
