/*
 * Trades cursed energy for one bullet item. The player's PlayerCursePower must be at least 100;
 * then 100 is subtracted from PlayerCursePowerChange, the variables are synced, and only after
 * that is the bullet given. The method returns true only once the item has been handed over.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Yorozu bullet CT grants a bullet item and costs 100 CE.
 */
public final class YorozuBulletTechniqueService {
    private YorozuBulletTechniqueService() {}

    public static boolean tryGrantBullet(ServerPlayer player) {
        if (player == null) return false;

        double cost = 100.0D;
        double current = getCursedEnergy(player);
        // A value of 99.5 is refused with the dont_use message; exactly 100 passes.
        if (current < cost) {
            try {
                player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            } catch (Throwable ignore) {
            }
            return false;
        }

        // Energy is deducted before the item lookup, so a later false return from a null bullet
        // item or a RuntimeException comes after the 100 has already been taken.
        if (!deductCursedEnergy(player, cost)) return false;

        try {
            Item bullet = JujutsucraftModItems.ITEM_BULLET.get();
            if (bullet == null) return false;

            ItemStack stack = new ItemStack(bullet);
            ItemHandlerHelper.giveItemToPlayer(player, stack);
            return true;
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("YorozuBulletTechniqueService: failed to grant bullet", e);
            }
            return false;
        }
    }

    private static double getCursedEnergy(ServerPlayer player) {
        try {
            // With no capability present, the value comes from a fresh PlayerVariables instance;
            // any Throwable reads as 0, which always fails the cost check.
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCursePower;
        } catch (Throwable ignore) {
            return 0.0D;
        }
    }

    private static boolean deductCursedEnergy(ServerPlayer player, double amount) {
        try {
            // The change field is decremented, not PlayerCursePower itself. An absent capability
            // makes ifPresent skip silently, and the method still reports true.
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        JujutsucraftModVariables.PlayerVariables vars = cap;
                        vars.PlayerCursePowerChange -= amount;
                        vars.syncPlayerVariables(player);
                    });
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }
}
