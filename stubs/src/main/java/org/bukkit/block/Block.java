// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private boolean lit;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    /** Campfires are lightable; other blocks have plain data. */
    public BlockData getBlockData() {
        if (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) {
            return (Lightable) () -> lit;
        }
        return new BlockData() {
        };
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
