package com.dordalin.event.handler;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.PlayerPersistentData;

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
 * Handler for item use events:
 * - Sukuna Finger CE Max bonus
 * - Death Painting CE Max bonus
 */
public class ItemUseHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Only process if the entity is a player
        if (!(event.getEntity() instanceof Player player)) return;

        // Only process if the player is a cursed spirit
        if (!PlayerPersistentData.isCursedSpirit(player)) return;

        try {
            // Sukuna Finger functionality
            if (event.getItem().m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get()) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                    // 1. Get total acquired (Count)
                    int count = cap.BodyItem.m_41613_();

                    // 2. Compare the applied bonus with the target bonus (Count * 1000)
                    int currentBonus = PlayerPersistentData.getSukunaFingerCeMaxBonus(player);
                    // The target is recomputed from the full count, so only the gap is added. For
                    // example, count 3 with 2000 applied adds 1000, and a repeat with the same
                    // count adds nothing.
                    int targetBonus = count * 1000;

                    // 3. Handle increase (+1000 per count)
                    if (targetBonus > currentBonus) {
                        int add = targetBonus - currentBonus;
                        cap.PlayerCursePowerMAX += add;
                        PlayerPersistentData.addSukunaFingerCeMaxBonus(player, add);
                        // syncPlayerVariables runs only after both the CE max and the recorded
                        // bonus have changed.
                        cap.syncPlayerVariables(player);
                    }
                    // Note: If the count drops, the bonus is not decreased.
                });
            }

            // Check if death painting was consumed
            try {
                // The item is looked up by registry name on every use. If no item is found, the
                // painting branch is skipped.
                Item deathPainting = ForgeRegistries.ITEMS.getValue(
                        ResourceLocation.fromNamespaceAndPath("jujutsucraft", "death_painting"));
                if (deathPainting != null && event.getItem().m_41720_() == deathPainting) {
                    // Track consumption
                    PlayerPersistentData.addDeathPaintingsConsumed(player, 1);
                    // The counter is incremented before it is read, so the first painting gives
                    // consumed = 1 and a target of 100.
                    int consumed = PlayerPersistentData.getDeathPaintingsConsumed(player);

                    // Check if we need to apply CE bonus
                    int currentBonus = PlayerPersistentData.getDeathPaintingsCeMaxBonus(player);
                    int targetBonus = consumed * 100;

                    if (targetBonus > currentBonus) {
                        // Apply CE Max bonus
                        int add = targetBonus - currentBonus;
                        final int finalAdd = add;
                        // The bonus is recorded only when the capability is present. If it is
                        // absent, the counter still grows and a later painting adds the whole gap.
                        // For example, consumed 5 with 300 applied adds 200.
                        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                            cap.PlayerCursePowerMAX += finalAdd;
                            PlayerPersistentData.addDeathPaintingsCeMaxBonus(player, finalAdd);
                            cap.syncPlayerVariables(player);
                        });
                    }

                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        LOGGER.debug("ItemUseHandler: death_painting consumed (cursed spirit) count={} bonus={}", consumed, targetBonus);
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Exception e) {
            // Log error for debugging but don't crash
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                LOGGER.debug("Error handling item use finish event", e);
            }
        }
    }


}
