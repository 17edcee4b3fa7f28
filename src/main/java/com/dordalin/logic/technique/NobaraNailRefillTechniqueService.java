/*
 * Gives a player a configured number of the host mod's nail items, defaulting to 32 when the
 * config read fails. The nails are split into stacks no larger than the item's max stack size and
 * handed over one stack at a time through Forge's ItemHandlerHelper.
 */
package com.dordalin.logic.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

public final class NobaraNailRefillTechniqueService {

    private NobaraNailRefillTechniqueService() {}

    public static void grantNails(ServerPlayer player) {
        if (player == null) return;

        try {
            Item nailItem = JujutsucraftModItems.NAIL.get();
            if (nailItem == null) return;

            int total = 32;
            try {
                total = DordaLinConfigs.NOBARA_NAIL_REFILL_COUNT.get();
            } catch (Throwable ignored) {
                total = 32;
            }
            // Negative config values are clamped to 0, which skips the loop and gives nothing.
            total = Math.max(0, total);

            int remaining = total;
            while (remaining > 0) {
                ItemStack stack = new ItemStack(nailItem);
                // Each pass gives at most one full stack: if the max stack size were 16, a total
                // of 40 would be given as 16, 16 and 8.
                int giveAmount = Math.min(remaining, stack.m_41741_());
                stack.m_41764_(giveAmount);
                ItemHandlerHelper.giveItemToPlayer(player, stack);
                remaining -= giveAmount;
            }

        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("NobaraNailRefillTechniqueService: failed to grant nails", e);
            } else {
                DordaLinConstants.LOGGER.warn("NobaraNailRefillTechniqueService: failed to grant nails: {}", e.getClass().getSimpleName());
            }
        }
    }
}
