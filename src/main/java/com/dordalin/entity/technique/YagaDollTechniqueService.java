/*
 * Turns the doll technique into an item grant guarded by two gates: LogicStartProcedure must
 * return true for the ServerPlayer, and the doll cooldown effect must be absent. Failing either
 * gate sends the jujutsu.message.dont_use message instead of any grant.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinModMobEffects;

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

/**
 * Yaga Doll CT grants two doll items and applies the doll cooldown.
 */
public final class YagaDollTechniqueService {
    private YagaDollTechniqueService() {}

    public static boolean trigger(Player player) {
        if (player instanceof ServerPlayer sp) {
            try {
                boolean logicStart = false;
                try {
                    // A Throwable here counts as a failed start, so the refusal message is sent.
                    logicStart = LogicStartProcedure.execute(sp);
                } catch (Throwable ignore) {
                    logicStart = false;
                }

                MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_DOLL.get();
                // With no cooldown effect registered, this check always passes, and dolls are
                // given on every successful start without any cooldown being applied.
                boolean hasCooldown = cooldown != null && sp.m_21023_(cooldown);
                if (!hasCooldown && logicStart) {
                    Item dollItem = JujutsucraftModItems.ITEM_DOLL.get();
                    if (dollItem != null) {
                        ItemStack stack = new ItemStack(dollItem);
                        stack.m_41764_(2);
                        ItemHandlerHelper.giveItemToPlayer(sp, stack);
                    }
                    if (cooldown != null) {
                        // 1200 ticks is one minute at the usual 20 ticks per second, at amplifier
                        // 0; the three false flags are passed straight to MobEffectInstance.
                        sp.m_7292_(new MobEffectInstance(cooldown, 1200, 0, false, false, false));
                    }
                } else {
                    try {
                        sp.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
                    } catch (Throwable ignore) {
                    }
                }
            } catch (RuntimeException e) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("YagaDollTechniqueService: doll grant failed", e);
                } else {
                    DordaLinConstants.LOGGER.warn("YagaDollTechniqueService: doll grant failed: {}", e.getClass().getSimpleName());
                }
            }
            // Returns true for any ServerPlayer, whether dolls were given, refused or the grant
            // failed; only a non-server player gets false.
            return true;
        }
        return false;
    }
}
