/*
 * Holds one saved fire: its identity, owner, block position and type, its enabled flag, the nested
 * activation, atmosphere, result and special-player settings, and the file it came from. from
 * builds it from a loaded YAML config, with a default for every missing key. The instance methods
 * then resolve its world location, test whether its block is lit, and pick the result for a given
 * player.
 */
package mcast.campfire;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.configuration.file.FileConfiguration;

public record CampfireDefinition(
        String name,
        String displayName,
        UUID ownerUuid,
        String ownerName,
        long createdOrder,
        long createdAt,
        String worldName,
        int x,
        int y,
        int z,
        Material block,
        boolean enabled,
        ActivationConfig activation,
        AtmosphereConfig atmosphere,
        ResultConfig defaultResult,
        SpecialPlayersConfig specialPlayers,
        File file
) {
    public static CampfireDefinition from(File file, FileConfiguration config, McastCampfirePlugin plugin) {
        // Without a name key, the file name minus its last extension is used, so camp.yml gives
        // camp.
        String name = config.getString("name", stripExtension(file.getName()));
        Material block = Material.matchMaterial(config.getString("block", "CAMPFIRE"));
        if (block == null) {
            block = Material.CAMPFIRE;
        }

        // A missing or malformed owner-uuid yields null, which makes isOwnedBy false for every
        // player.
        UUID ownerUuid = parseUuid(config.getString("owner-uuid", ""));
        return new CampfireDefinition(
                name,
                config.getString("display-name", "&6" + name),
                ownerUuid,
                config.getString("owner-name", ""),
                config.getLong("created-order", 0L),
                config.getLong("created-at", 0L),
                config.getString("world", "world"),
                config.getInt("x", 0),
                config.getInt("y", 64),
                config.getInt("z", 0),
                block,
                config.getBoolean("enabled", false),
                ActivationConfig.from(config.getConfigurationSection("activation"), plugin),
                AtmosphereConfig.from(config.getConfigurationSection("atmosphere")),
                ResultConfig.from(config.getConfigurationSection("default-result")),
                SpecialPlayersConfig.from(config.getConfigurationSection("special-players")),
                file
        );
    }

    public Location location() {
        World world = Bukkit.getWorld(worldName);
        // Centres on the block, e.g. 10,64,-3 becomes 10.5,64.5,-2.5; null when the world is not
        // loaded.
        return world == null ? null : new Location(world, x + 0.5, y + 0.5, z + 0.5);
    }

    public boolean sameBlock(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Compares block coordinates, so any point inside the block matches: 10.9,64.1,-2.2 floors
        // to 10,64,-3.
        return worldName.equals(location.getWorld().getName())
                && x == location.getBlockX()
                && y == location.getBlockY()
                && z == location.getBlockZ();
    }

    public boolean isBurning() {
        Location location = location();
        return location != null && location.getWorld() != null && isBurningBlock(location.getBlock());
    }

    public ResultConfig resultFor(String playerName) {
        // Named special players get their own result; everyone else gets the default.
        return specialPlayers.appliesTo(playerName) ? specialPlayers.result() : defaultResult;
    }

    public boolean isOwnedBy(UUID playerId) {
        return ownerUuid != null && ownerUuid.equals(playerId);
    }

    public static boolean isBurningBlock(Block block) {
        if (block == null) {
            return false;
        }
        Material material = block.getType();
        // Fire blocks count as burning outright, campfires only when their Lightable data is lit,
        // and every other material never does.
        if (material == Material.FIRE || material == Material.SOUL_FIRE) {
            return true;
        }
        if ((material == Material.CAMPFIRE || material == Material.SOUL_CAMPFIRE)
                && block.getBlockData() instanceof Lightable lightable) {
            return lightable.isLit();
        }
        return false;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot <= 0 leaves names with no dot or a leading dot, like .yml, unchanged; otherwise only
        // text after the last dot is cut, so a.b.yml becomes a.b.
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
