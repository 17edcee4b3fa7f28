/*
 * Gives a player a batch of nail items. The count comes from the NOBARA_NAIL_REFILL_COUNT config,
 * or 32 when reading it throws. It is handed out as several ItemStacks, each no larger than what
 * m_41741_ reports for a fresh nail stack. Any RuntimeException during the grant is logged, never
 * rethrown.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Nail refill rule for Nobara's CT.
 */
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
            } catch (Throwable ignore) {
                total = 32;
            }
            // A negative configured count is clamped to zero, so the loop is skipped and nothing
            // is given.
            int remaining = Math.max(0, total);
            
            while (remaining > 0) {
                ItemStack stack = new ItemStack(nailItem);
                int stackMax = stack.m_41741_();
                // If m_41741_ returned 64, a count of 70 would go out as one stack of 64 and then
                // one of 6.
                int giveAmount = Math.min(remaining, stackMax);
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
