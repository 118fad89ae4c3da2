/*
 * Handles the /campfire subcommands and their tab completion, gating each by two tiers: an admin
 * permission read from config, and the highest fire-count limit the sender holds. Creation only
 * starts a selection through SelectionManager with the chosen name, and the fire is not built
 * here. Lookups, ownership checks and refused-player edits go through CampfireService, while full
 * removal and reload go through the plugin. The cached limits list is loaded in the constructor
 * and rebuilt after each reload, so the permission tiers follow the config in use.
 */
package mcast.campfire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CampfireCommand implements CommandExecutor, TabCompleter {
    /**
     * Offered whole only to admins; visibleSubcommands builds a shorter list without reload for
     * everyone else.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "reload", "create", "cancel", "list", "show", "remove", "refuse");

    private final McastCampfirePlugin plugin;
    private final CampfireService campfireService;
    private final SelectionManager selectionManager;
    private final CampfireRuntime runtime;
    private final LanguageService language;
    /**
     * Not final because reload replaces it; every permission check reads it through highestLimit.
     */
    private List<CampfireLimit> limits;

    public CampfireCommand(
            McastCampfirePlugin plugin,
            CampfireService campfireService,
            SelectionManager selectionManager,
            CampfireRuntime runtime,
            LanguageService language
    ) {
        this.plugin = plugin;
        this.campfireService = campfireService;
        this.selectionManager = selectionManager;
        this.runtime = runtime;
        this.language = language;
        this.limits = CampfireLimit.load(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders with neither admin rights nor a limit tier above zero get nothing, not even
        // help.
        if (!hasAnyCampfirePermission(sender)) {
            language.send(sender, "command.no-permission");
            return true;
        }

        // An empty argument list shows help too, and "help" matches in any case.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            help(sender);
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "reload" -> reload(sender);
            case "create" -> create(sender, args);
            case "cancel" -> cancel(sender);
            case "list" -> list(sender);
            case "show" -> show(sender, args);
            case "remove" -> remove(sender, args);
            case "refuse" -> refuse(sender, args);
            default -> language.send(sender, "command.unknown");
        }
        // Every branch returns true, so Bukkit's own usage message is never shown.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!hasAnyCampfirePermission(sender)) {
            return Collections.emptyList();
        }
        // The first argument completes only the subcommand names this sender may see, filtered by
        // prefix.
        if (args.length == 1) {
            return filter(visibleSubcommands(sender), args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // Keeps refuse completions from revealing fire or player names to senders who cannot run
        // it.
        if ("refuse".equals(action) && !canUseRefuse(sender)) {
            return Collections.emptyList();
        }
        if (args.length == 2 && List.of("show", "remove", "refuse").contains(action)) {
            return filter(visibleFireNames(sender), args[1]);
        }
        if ("refuse".equals(action) && args.length == 3) {
            return filter(List.of("add", "clear"), args[2]);
        }
        // Player names complete for every argument from the fourth on, since add takes a list;
        // only the last typed word is used as the prefix.
        if ("refuse".equals(action) && args.length >= 4 && "add".equalsIgnoreCase(args[2])) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    private void reload(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        plugin.reloadCampfire();
        // Limits are cached, so they are read again here from plugin.getConfig() after
        // reloadCampfire.
        limits = CampfireLimit.load(plugin);
        language.send(sender, "command.reload");
    }

    private void help(CommandSender sender) {
        language.send(sender, "command.help-basic");
        // Help sections follow the command tiers: refuse help for admins or a tier of 2 or more,
        // admin help for admins only.
        if (canUseRefuse(sender)) {
            language.send(sender, "command.help-refuse");
        }
        if (hasAdminPermission(sender)) {
            language.send(sender, "command.help-admin");
        }
        language.send(sender, "command.help-limits");
    }

    private void create(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            language.send(sender, "command.player-only");
            return;
        }
        if (args.length < 2) {
            language.send(sender, "command.missing-name");
            return;
        }
        // The name clash is checked before the cap, so an existing name is reported even to a
        // player who is already at their limit.
        if (campfireService.exists(args[1])) {
            language.send(player, "command.fire-exists", "fire", args[1]);
            return;
        }
        if (!hasAdminPermission(player)) {
            CampfireLimit limit = highestLimit(player);
            int current = campfireService.countOwnedBy(player.getUniqueId());
            // Admins skip the cap. Example: best tier 2 with 2 fires already owned gives 2 >= 2,
            // so creation is refused and both numbers fill the message.
            if (limit.maxFires() <= 0 || current >= limit.maxFires()) {
                language.send(
                        player,
                        "command.fire-limit",
                        "limit",
                        limit.maxFires(),
                        "current",
                        current
                );
                return;
            }
        }

        // Only a pending selection keyed by the player's UUID and the requested name is recorded;
        // the fire is not created here.
        selectionManager.start(player.getUniqueId(), args[1]);
        language.send(player, "command.selection-started", "fire", args[1]);
    }

    private void cancel(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            language.send(sender, "command.player-only");
            return;
        }
        selectionManager.cancel(player.getUniqueId());
        language.send(player, "command.selection-cancelled");
    }

    private void list(CommandSender sender) {
        // Admins see every fire, players only their own, and non-player senders without admin
        // rights see none.
        List<CampfireDefinition> fires = visibleFires(sender);
        if (fires.isEmpty()) {
            language.send(sender, "command.fire-list-empty");
            return;
        }
        language.send(sender, "command.fire-list-header");
        for (CampfireDefinition fire : fires) {
            language.send(
                    sender,
                    "command.fire-list-item",
                    "fire", fire.name(),
                    "world", fire.worldName(),
                    "x", fire.x(),
                    "y", fire.y(),
                    "z", fire.z(),
                    "enabled", fire.enabled(),
                    "owner", fire.ownerName() == null || fire.ownerName().isBlank() ? "-" : fire.ownerName()
            );
        }
    }

    private void show(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            language.send(sender, "command.player-only");
            return;
        }
        if (args.length < 2) {
            language.send(sender, "command.missing-name");
            return;
        }
        CampfireDefinition fire = campfireService.get(args[1]);
        if (fire == null) {
            language.send(sender, "command.fire-not-found", "fire", args[1]);
            return;
        }
        if (!canManageFire(player, fire)) {
            language.send(sender, "command.fire-not-owned", "fire", fire.name());
            return;
        }
        // location() is null when the fire's world is not loaded, so the effect is refused instead
        // of being aimed at a missing world.
        Location location = fire.location();
        if (location == null || location.getWorld() == null) {
            language.send(sender, "runtime.fire-missing-world", "fire", fire.name(), "world", fire.worldName());
            return;
        }

        language.send(sender, "command.fire-show", "fire", fire.name());
        // The one-element array lets the anonymous task cancel itself: the task handle exists only
        // after runTaskTimer returns, and a captured local must be effectively final.
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private int ticks;

            @Override
            public void run() {
                // Runs every 10 ticks from the start. Bursts happen at tick values 0, 10 and so on
                // up to 70, eight in all, and the ninth run at 80 cancels, about four seconds at
                // 20 ticks per second.
                if (ticks >= 80) {
                    holder[0].cancel();
                    return;
                }
                ticks += 10;
                // location() already adds 0.5 on each axis, so the effect is centred at y + 1.15,
                // just above the block top.
                Location center = location.clone().add(0.0, 0.65, 0.0);
                location.getWorld().spawnParticle(Particle.FLAME, center, 18, 0.35, 0.25, 0.35, 0.02);
                location.getWorld().spawnParticle(Particle.END_ROD, center, 6, 0.45, 0.35, 0.45, 0.01);
                // Only the requesting player hears the chime, while the world-spawned particles
                // show to anyone nearby.
                player.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.45F, 1.4F);
            }
        }, 0L, 10L);
    }

    /**
     * Unlike create and show, remove also runs from non-player senders, but canManageFire then
     * requires admin rights.
     */
    private void remove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            language.send(sender, "command.missing-name");
            return;
        }
        CampfireDefinition fire = campfireService.get(args[1]);
        if (fire == null) {
            language.send(sender, "command.fire-not-found", "fire", args[1]);
            return;
        }
        if (!canManageFire(sender, fire)) {
            language.send(sender, "command.fire-not-owned", "fire", fire.name());
            return;
        }
        if (plugin.removeFireCompletely(fire.name())) {
            language.send(sender, "command.fire-extinguished", "fire", fire.name());
        } else {
            language.send(sender, "command.fire-not-found", "fire", fire.name());
        }
    }

    private void refuse(CommandSender sender, String[] args) {
        // Refuse needs admin rights or a tier of at least 2, on top of managing the fire.
        if (!canUseRefuse(sender)) {
            language.send(sender, "command.no-permission");
            return;
        }
        if (args.length < 3) {
            language.send(sender, "command.refuse-usage");
            return;
        }
        CampfireDefinition fire = campfireService.get(args[1]);
        if (fire == null) {
            language.send(sender, "command.fire-not-found", "fire", args[1]);
            return;
        }
        if (!canManageFire(sender, fire)) {
            language.send(sender, "command.fire-not-owned", "fire", fire.name());
            return;
        }
        // The third argument is matched in any case; add with no names, or any other word, falls
        // through to the usage message.
        String action = args[2].toLowerCase(Locale.ROOT);
        if ("clear".equals(action)) {
            clearRefusedPlayers(sender, fire.name());
            return;
        }
        if ("add".equals(action) && args.length >= 4) {
            // Every argument from the fourth on is passed as a name; subList over Arrays.asList is
            // a fixed-size view backed by args.
            addRefusedPlayers(sender, fire.name(), Arrays.asList(args).subList(3, args.length));
            return;
        }
        language.send(sender, "command.refuse-usage");
    }

    private void addRefusedPlayers(CommandSender sender, String fireName, List<String> players) {
        try {
            // False means the service did not find the fire; an IOException means the change
            // failed to save and goes raw to the sender and the log.
            if (!campfireService.addRefusedPlayers(fireName, players)) {
                language.send(sender, "command.fire-not-found", "fire", fireName);
                return;
            }
            language.send(sender, "command.refused-players-added", "fire", fireName);
        } catch (IOException exception) {
            sender.sendMessage(Text.color("&cCould not save fire: " + exception.getMessage()));
            plugin.getLogger().warning("Could not add refused players for " + fireName + ": " + exception.getMessage());
        }
    }

    private void clearRefusedPlayers(CommandSender sender, String fireName) {
        try {
            if (!campfireService.clearRefusedPlayers(fireName)) {
                language.send(sender, "command.fire-not-found", "fire", fireName);
                return;
            }
            language.send(sender, "command.refused-players-cleared", "fire", fireName);
        } catch (IOException exception) {
            sender.sendMessage(Text.color("&cCould not save fire: " + exception.getMessage()));
            plugin.getLogger().warning("Could not clear refused players for " + fireName + ": " + exception.getMessage());
        }
    }

    private boolean hasAdminPermission(CommandSender sender) {
        // The node name is read from config on each call, defaulting to mcast.campfire.admin, so
        // it follows reloads without caching.
        String permission = plugin.getConfig().getString("permissions.admin", "mcast.campfire.admin");
        return sender.hasPermission(permission);
    }

    private boolean hasAnyCampfirePermission(CommandSender sender) {
        // Any tier above zero grants access; the tier's value itself matters only for create's cap
        // and the refuse threshold.
        return hasAdminPermission(sender) || highestLimit(sender).maxFires() > 0;
    }

    private boolean canUseRefuse(CommandSender sender) {
        return hasAdminPermission(sender) || highestLimit(sender).maxFires() >= 2;
    }

    private boolean requireAdmin(CommandSender sender) {
        if (hasAdminPermission(sender)) {
            return true;
        }
        language.send(sender, "command.no-permission");
        return false;
    }

    private CampfireLimit highestLimit(CommandSender sender) {
        return CampfireLimit.highestFor(sender, limits);
    }

    private boolean canManageFire(CommandSender sender, CampfireDefinition fire) {
        if (hasAdminPermission(sender)) {
            return true;
        }
        // A non-admin must be a player whose UUID matches the fire's owner, so fires with no owner
        // UUID are manageable by admins only.
        return sender instanceof Player player && fire.isOwnedBy(player.getUniqueId());
    }

    private List<CampfireDefinition> visibleFires(CommandSender sender) {
        if (hasAdminPermission(sender)) {
            return campfireService.all();
        }
        if (sender instanceof Player player) {
            return campfireService.all().stream()
                    .filter(fire -> fire.isOwnedBy(player.getUniqueId()))
                    .toList();
        }
        return List.of();
    }

    private List<String> visibleFireNames(CommandSender sender) {
        if (hasAdminPermission(sender)) {
            return campfireService.names();
        }
        if (sender instanceof Player player) {
            return campfireService.namesOwnedBy(player.getUniqueId());
        }
        return List.of();
    }

    private List<String> visibleSubcommands(CommandSender sender) {
        if (hasAdminPermission(sender)) {
            return SUBCOMMANDS;
        }
        List<String> commands = new ArrayList<>(List.of("help", "create", "cancel", "list", "show", "remove"));
        if (canUseRefuse(sender)) {
            commands.add("refuse");
        }
        return List.copyOf(commands);
    }

    private static List<String> filter(List<String> values, String prefix) {
        // Prefix matching ignores case on both sides, and a null prefix matches everything.
        // Sorting makes the result order independent of the source list.
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
