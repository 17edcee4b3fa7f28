/*
 * Gives a server player doll items when LogicStartProcedure allows the technique and the doll
 * cooldown effect is not active, then applies that cooldown for 1200 ticks. Otherwise it sends the
 * "dont_use" message. The boolean result tells whether the entity was a server player, not whether
 * dolls were given.
 */
package com.dordalin.logic.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

public final class YagaDollTechniqueService {
    private YagaDollTechniqueService() {
    }

    /**
     * Returns true for every ServerPlayer, even after a refusal or a caught error. Returns false,
     * doing nothing, for any other player.
     */
    public static boolean trigger(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            try {
                boolean logicStart = false;
                try {
                    logicStart = LogicStartProcedure.execute(serverPlayer);
                }
                catch (Throwable ignored) {
                    // Treat a failing procedure as "cannot start".
                }

                // If the cooldown effect is unavailable, hasCooldown stays false and no cooldown
                // is applied. LogicStartProcedure alone then gates the grant, so dolls can be
                // granted on every call.
                MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_DOLL.get();
                boolean hasCooldown = cooldown != null && serverPlayer.m_21023_(cooldown);
                if (!hasCooldown && logicStart) {
                    Item dollItem = JujutsucraftModItems.ITEM_DOLL.get();
                    if (dollItem != null) {
                        ItemStack stack = new ItemStack(dollItem);
                        // The stack is sized to 2, so each grant gives two dolls.
                        stack.m_41764_(2);
                        ItemHandlerHelper.giveItemToPlayer(serverPlayer, stack);
                    }
                    if (cooldown != null) {
                        // 1200 ticks is 60 seconds at 20 ticks per second. The amplifier is 0, and
                        // the three false flags turn off the ambient, particle and icon display.
                        serverPlayer.m_7292_(new MobEffectInstance(cooldown, 1200, 0, false, false, false));
                    }
                }
                else {
                    try {
                        serverPlayer.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
                    }
                    catch (Throwable ignored) {
                        // Chat feedback is optional.
                    }
                }
            }
            catch (RuntimeException exception) {
                // Only a RuntimeException from the grant is caught here. Debug mode logs the full
                // stack trace, while normal mode logs just the exception class name. The method
                // still returns true.
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("YagaDollTechniqueService: doll grant failed", exception);
                }
                else {
                    DordaLinConstants.LOGGER.warn("YagaDollTechniqueService: doll grant failed: {}", exception.getClass().getSimpleName());
                }
            }
            return true;
        }
        return false;
    }
}
