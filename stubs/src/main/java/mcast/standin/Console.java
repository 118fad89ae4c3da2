/*
 * Stand-in for a Minecraft server, written for Mcast-Campfire: started in a server folder, it loads
 * and enables every plugins/*.jar, then reads console lines from standard input (see README.md)
 * until "stop" or the end of input, and disables the plug-ins. The server only ticks during
 * "wait", 20 ticks a second, or without the pause when started with --no-pause.
 */
package mcast.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private static final Logger LOG = Logger.getLogger("Server");
    private final Server server = Bukkit.getServer();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final boolean pause;
    private final CommandSender sender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Console(boolean pause) {
        this.pause = pause;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Console console = new Console(!List.of(args).contains("--no-pause"));
        console.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            String command = line.contains("#") ? line.substring(0, line.indexOf('#')) : line;
            try {
                if (!command.isBlank()) {
                    console.run(command);
                }
            } catch (RuntimeException exception) {
                System.out.println("Could not run '" + command.strip() + "': " + exception);
            }
        }
        console.stop();
        System.exit(0);
    }

    /**
     * Plug-ins are enabled in jar file-name order with no onLoad call first and no ordering by the
     * depend entries of plugin.yml, both of which a Bukkit server does before enabling.
     */
    private void start() {
        // Only two worlds are made here, while a default server also has world_the_end.
        server.addWorld(new World("world"));
        server.addWorld(new World("world_nether"));
        File[] jars = Objects.requireNonNullElse(new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
                String main;
                try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
                    main = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8)).getString("main", "");
                }
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
                LOG.info("Enabling " + plugin.getName());
                plugin.onEnable();
                plugins.add(plugin);
            } catch (Exception | LinkageError exception) {
                LOG.severe("Could not load " + jar + ": " + exception);
            }
        }
        LOG.info("Done; " + plugins.size() + " plug-in(s) enabled.");
    }

    private void stop() {
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        LOG.info("Stopped with " + server.getScheduler().pendingTasks() + " task(s) still scheduled.");
    }

    private void run(String line) {
        String[] words = line.strip().split("\\s+");
        String[] rest = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(rest);
            case "as" -> command(player(rest[0]), Arrays.copyOfRange(rest, 1, rest.length));
            case "tab" -> tab(rest, line.endsWith(" "));
            case "setblock" -> {
                Block block = block(world(rest[0]), rest, 1);
                Material material = Material.matchMaterial(rest[4]);
                if (material == null) {
                    throw new IllegalArgumentException("unknown material " + rest[4]);
                }
                block.setType(material);
                block.setLit(rest.length < 6 || !"unlit".equalsIgnoreCase(rest[5]));
            }
            case "tp" -> player(rest[0]).teleport(new Location(world(rest[1]),
                    Double.parseDouble(rest[2]), Double.parseDouble(rest[3]), Double.parseDouble(rest[4])));
            case "click" -> {
                Player player = player(rest[0]);
                EquipmentSlot hand = rest.length > 4 && "off_hand".equalsIgnoreCase(rest[4]) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(player.getWorld(), rest, 1), hand));
            }
            case "break" -> {
                Block block = block(player(rest[0]).getWorld(), rest, 1);
                if (!call(new BlockBreakEvent(block)).isCancelled()) {
                    block.setType(Material.AIR);
                }
            }
            case "explode" -> explode(rest);
            case "time" -> world(rest[0]).setTime(Long.parseLong(rest[1]));
            case "wait" -> runTicks(Integer.parseInt(rest[0]));
            case "quit" -> {
                Player player = player(rest[0]);
                call(new PlayerQuitEvent(player));
                player.setOnline(false);
                server.removePlayer(player);
                System.out.println(player.getName() + " left the game");
            }
            default -> command(sender, words);
        }
    }

    /** join <player> [op | <permission>...] */
    private void join(String[] rest) {
        boolean op = rest.length > 1 && "op".equalsIgnoreCase(rest[1]);
        // No PlayerJoinEvent is called, though a Bukkit server fires one when a player joins, so
        // plug-ins meet the player only through later events and lookups.
        server.addPlayer(new Player(rest[0], op, new HashSet<>(Arrays.asList(rest).subList(1, rest.length)),
                new Location(world("world"), 0.5D, 64.0D, 0.5D)));
        System.out.println(rest[0] + " joined the game");
    }

    private void command(CommandSender commandSender, String[] words) {
        PluginCommand command = command(words[0]);
        if (command == null) {
            commandSender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(commandSender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** tab <player|console> <command> [args]; a trailing space gives an empty last argument. */
    private void tab(String[] rest, boolean trailingSpace) {
        CommandSender commandSender = "console".equalsIgnoreCase(rest[0]) ? sender : player(rest[0]);
        List<String> args = new ArrayList<>(Arrays.asList(rest).subList(2, rest.length));
        if (trailingSpace) {
            args.add("");
        }
        PluginCommand command = command(rest[1]);
        List<String> completions = command == null ? List.of() : command.tabComplete(commandSender, rest[1], args.toArray(String[]::new));
        System.out.println("completions: " + completions);
    }

    /** explode <block|entity> <world> <x> <y> <z> [<x> <y> <z> ...] */
    private void explode(String[] rest) {
        World world = world(rest[1]);
        List<Block> blocks = new ArrayList<>();
        for (int i = 2; i + 2 < rest.length; i += 3) {
            blocks.add(block(world, rest, i));
        }
        Event event = "entity".equalsIgnoreCase(rest[0]) ? new EntityExplodeEvent(blocks) : new BlockExplodeEvent(blocks);
        if (!call(event).isCancelled()) {
            blocks.forEach(block -> block.setType(Material.AIR));
        }
    }

    private void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
            // Time here keeps counting past one day, while Bukkit's World.getTime reports only the
            // time of day, from 0 to 23999.
            server.getWorlds().forEach(world -> world.setTime(world.getTime() + 1L));
            if (pause) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private <T extends Event> T call(T event) {
        return server.getPluginManager().callEvent(event);
    }

    /**
     * Only plug-in commands are searched, and the first match in load order wins; unlike a Bukkit
     * server there are no built-in commands and no plugin:command prefixed labels.
     */
    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private static Block block(World world, String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
