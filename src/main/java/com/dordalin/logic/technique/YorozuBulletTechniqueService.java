/*
 * Gives a server player one bullet item in exchange for cursed energy stored in the jujutsucraft
 * player variables capability. The cost starts at 100, shrinks with the Six Eyes effect level and
 * is divided by the player's efficiency. Energy is checked, then deducted, then the item is given.
 * The result is true only when the item is actually given.
 */
package com.dordalin.logic.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

public final class YorozuBulletTechniqueService {
    private YorozuBulletTechniqueService() {
    }

    /**
     * Energy is deducted before the bullet item is looked up, so if the item is missing or giving
     * it throws, the energy stays spent and the method returns false.
     */
    public static boolean tryGrantBullet(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        double cost = 100.0;

        try {
            MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
            if (sixEyes != null && player.m_21023_(sixEyes)) {
                int amp = player.m_21124_(sixEyes).m_19564_();
                // Each amplifier level cuts the cost tenfold. amp 0 gives 100 × 0.1 = 10, and amp
                // 1 gives 100 × 0.01 = 1.
                cost *= Math.pow(0.1, (amp + 1));
            }
        }
        catch (Throwable ignored) {
            // fallback: no six eyes reduction
        }

        try {
            // With efficiency 2 the cost halves, for example from 10 to 5. A value of zero or
            // below leaves the cost unchanged, and a value between 0 and 1 raises it, so 0.5 turns
            // 10 into 20.
            double efficiency = PlayerPersistentData.getCeEfficiency(player);
            if (efficiency > 0.0) {
                cost /= efficiency;
            }
        }
        catch (Throwable ignored) {
            // no efficiency reduction available
        }

        // Any error while reading gives 0, which fails this check for any positive cost.
        double current = getCursedEnergy(player);
        if (current < cost) {
            try {
                player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            }
            catch (Throwable ignored) {
                // optional feedback
            }
            return false;
        }

        // This fails only if the capability call itself throws. A player without the capability
        // still counts as paid, because ifPresent simply skips the update.
        if (!deductCursedEnergy(player, cost)) {
            return false;
        }

        try {
            Item bullet = JujutsucraftModItems.ITEM_BULLET.get();
            if (bullet == null) {
                return false;
            }
            ItemStack stack = new ItemStack(bullet);
            ItemHandlerHelper.giveItemToPlayer(player, stack);
            return true;
        }
        catch (RuntimeException exception) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("YorozuBulletTechniqueService: failed to grant bullet", exception);
            }
            return false;
        }
    }

    /**
     * When the capability is absent, the value read comes from a new PlayerVariables instance
     * rather than from the player.
     */
    private static double getCursedEnergy(ServerPlayer player) {
        try {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCursePower;
        }
        catch (Throwable ignored) {
            return 0.0;
        }
    }

    private static boolean deductCursedEnergy(ServerPlayer player, double amount) {
        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(value -> {
                JujutsucraftModVariables.PlayerVariables vars = value;
                // The balance is clamped at zero, then syncPlayerVariables is called with the
                // player after the change.
                vars.PlayerCursePower = Math.max(0.0, vars.PlayerCursePower - amount);
                vars.syncPlayerVariables(player);
            });
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }
}
