/*
 * Gives cursed-spirit players a lasting max cursed energy bonus when they finish using certain
 * items. For the Sukuna Finger the target bonus is 1000 per item in the capability's BodyItem
 * stack. For the death painting a consumed counter is raised first and the target is 100 per
 * painting. In both cases only the gap between the target and the bonus already recorded in
 * PlayerPersistentData is added to PlayerCursePowerMAX and recorded, so the same amount is never
 * applied twice, and the capability is then synced. Non-players and players who are not cursed
 * spirits are ignored, and failures are swallowed and logged only in debug mode.
 */
package com.dordalin.handlers;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event handler for item use completion
 * Handles Sukuna Finger and Death Painting consumption bonuses for cursed spirits
 */
public class ItemUseHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs for every living entity that finishes using an item. The cursed-spirit check comes
     * first, so other players get no bonus and no counter change.
     */
    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof Player player) {
            if (!PlayerPersistentData.isCursedSpirit(player)) {
                return;
            }

            // This outer try covers the finger branch. The death painting branch has its own catch
            // of Throwable, so its failures never reach the debug log below.
            try {
                // Check if the item is Sukuna Finger
                if (event.getItem().m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get()) {
                    // Get player capability data
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .ifPresent(capability -> {
                                JujutsucraftModVariables.PlayerVariables vars = capability;

                                // Count how many Sukuna Fingers are held in the BodyItem stack
                                int fingerCount = vars.BodyItem.m_41613_();

                                // Calculate ideal Cursed Energy bonus based on finger count
                                int previousBonus = PlayerPersistentData.getSukunaFingerCeMaxBonus(player);
                                // Example: 3 fingers in BodyItem and a recorded bonus of 1000 give
                                // an ideal of 3000 and an increase of 2000. If the count later
                                // drops to 1, the ideal of 1000 is below 3000 and nothing is
                                // removed.
                                int newIdealBonus = fingerCount * 1000;

                                // Only add increase (never decrease)
                                if (newIdealBonus > previousBonus) {
                                    int increase = newIdealBonus - previousBonus;

                                    // Apply increase to capability
                                    vars.PlayerCursePowerMAX += increase;

                                    // Persist the bonus we applied
                                    PlayerPersistentData.addSukunaFingerCeMaxBonus(player, increase);

                                    // Sync all changes to client
                                    vars.syncPlayerVariables(player);
                                }
                            });
                }

                // Handle Death Painting consumption
                try {
                    // Looked up by registry id on every use. If the id is not registered the value
                    // is null and this branch is skipped.
                    Item deathPainting = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "death_painting"));
                    if (deathPainting != null && event.getItem().m_41720_() == deathPainting) {
                        // Increment consumed counter
                        PlayerPersistentData.addDeathPaintingsConsumed(player, 1);
                        // The counter is raised before it is read, so the painting just eaten
                        // counts: the first one gives consumed 1 and an ideal of 100.
                        int consumed = PlayerPersistentData.getDeathPaintingsConsumed(player);
                        // Compute ideal bonus (100 * consumed)
                        int previous = PlayerPersistentData.getDeathPaintingsCeMaxBonus(player);
                        int ideal = consumed * 100;
                        // Example: a recorded bonus of 200 and consumed 3 give inc 100. The bonus
                        // is recorded only inside the capability callback, so if the capability is
                        // absent nothing is applied, and the next painting makes up the larger
                        // gap.
                        if (ideal > previous) {
                            int inc = ideal - previous;
                            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                                JujutsucraftModVariables.PlayerVariables vars = capability;
                                vars.PlayerCursePowerMAX += inc;
                                PlayerPersistentData.addDeathPaintingsCeMaxBonus(player, inc);
                                vars.syncPlayerVariables(player);
                            });
                        }
                        // The logged bonus is the ideal value, even when no increase was applied.
                        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                            LOGGER.debug("ItemUseHandler: death_painting consumed (cursed spirit) count={} bonus={}", consumed, ideal);
                        }
                    }
                } catch (Throwable ignored) {
                }

            } catch (Exception e) {
                // Only log if debug mode is enabled
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    LOGGER.debug("Error handling item use finish event", e);
                }
            }
        }
    }
}
