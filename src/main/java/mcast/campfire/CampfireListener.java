/*
 * Listens for player and block events to place new campfires and to trigger existing ones, and
 * removes stored fires whose block is destroyed. A main-hand right click on a block goes first to
 * a pending selection from the selection manager: the click is cancelled, the block must be
 * burning, and only then is the selection consumed and the fire created and saved through the
 * campfire service. With no selection pending, a click on a known fire is passed to the runtime.
 * Quitting clears the player's pending selection and runtime state.
 */
package mcast.campfire;

import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class CampfireListener implements Listener {
    private final McastCampfirePlugin plugin;
    private final CampfireService campfireService;
    private final SelectionManager selectionManager;
    private final CampfireRuntime runtime;
    private final LanguageService language;

    public CampfireListener(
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
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Interact events fire once per hand, so skipping the off hand keeps one click from being
        // handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // Peek, not consume, so a click on a block that is not burning leaves the selection
        // pending for another try.
        String pendingFire = selectionManager.peek(player.getUniqueId());
        if (pendingFire != null) {
            // The event is cancelled before the burning check, so a selecting click never also
            // uses the block, even when placement is rejected.
            event.setCancelled(true);
            if (!CampfireDefinition.isBurningBlock(block)) {
                language.send(player, "command.selection-requires-burning-fire");
                return;
            }
            // The selection is consumed before saving, so if createFire throws, the player has to
            // select again.
            selectionManager.consume(player.getUniqueId());
            try {
                CampfireDefinition fire = campfireService.createFire(pendingFire, block.getLocation(), player.getUniqueId(), player.getName());
                Location location = fire.location();
                if (location != null) {
                    // The burst is centred 0.6 blocks above the block's corner location and is
                    // visible to everyone in the world.
                    location.getWorld().spawnParticle(Particle.FLAME, location.clone().add(0.0D, 0.6D, 0.0D), 24, 0.35D, 0.35D, 0.35D, 0.02D);
                    player.playSound(location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
                }
                language.send(
                        player,
                        "command.fire-created",
                        "fire", fire.name(),
                        "world", fire.worldName(),
                        "x", fire.x(),
                        "y", fire.y(),
                        "z", fire.z()
                );
            } catch (IOException exception) {
                // Save failures produce a raw coloured message rather than a language key and are
                // also logged with the pending fire name.
                player.sendMessage(Text.color("&cCould not save fire: " + exception.getMessage()));
                plugin.getLogger().warning("Could not save campfire " + pendingFire + ": " + exception.getMessage());
            }
            return;
        }

        // Only reached when no selection is pending, so the same click never both creates and
        // triggers a fire.
        CampfireDefinition clickedFire = campfireService.findByBlock(block.getLocation());
        if (clickedFire != null) {
            runtime.triggerClick(player, clickedFire);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        selectionManager.cancel(event.getPlayer().getUniqueId());
        runtime.clearPlayer(event.getPlayer());
    }

    /**
     * MONITOR with ignoreCancelled means fires are removed only when the break actually goes
     * ahead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        removeDestroyedFire(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Every block in the explosion list is checked, so one blast can remove several fires.
        for (Block block : event.blockList()) {
            removeDestroyedFire(block);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            removeDestroyedFire(block);
        }
    }

    /**
     * findAllStoredByBlock can return several fires at one location, and each is removed through
     * the plugin; an empty result does nothing.
     */
    private void removeDestroyedFire(Block block) {
        for (CampfireDefinition fire : campfireService.findAllStoredByBlock(block.getLocation())) {
            if (plugin.removeFireCompletely(fire.name())) {
                plugin.getLogger().info("Removed fire " + fire.name() + " after its block was destroyed.");
            } else {
                plugin.getLogger().warning("Could not remove fire " + fire.name() + " after its block was destroyed.");
            }
        }
    }
}
