/*
 * Keeps the jujutsucraft fly effect from running out while a server player stands on the ground
 * but is still marked as flying. At the end of each player tick it reads the current effect
 * instance and re-applies it with a duration one higher and every other setting copied. This way,
 * time spent grounded does not use up the effect. Any failure is logged at debug level and that
 * tick is skipped.
 */
package com.dordalin.event;

import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin")
public final class FlyEffectPreservationHandler {
    private FlyEffectPreservationHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        try {
            MobEffect flyEffect = JujutsucraftModMobEffects.FLY_EFFECT.get();
            if (flyEffect == null) return;

            if (!player.m_21023_(flyEffect)) return;
            MobEffectInstance currentEffect = player.m_21124_(flyEffect);
            if (currentEffect == null) return;

            // Only act if player is on the ground while still flagged as flying
            if (!player.m_20096_()) return;
            if (!player.m_150110_().f_35935_) return;

            int currentDuration = currentEffect.m_19557_();
            int amplifier = currentEffect.m_19564_();

            boolean ambient = currentEffect.m_19571_();
            boolean visible = currentEffect.m_19572_();
            boolean showIcon = currentEffect.m_19575_();

            // Example: a remaining duration of 200 is replaced by 201, with the same amplifier and
            // the same ambient, visible and icon flags.
            player.m_7292_(new MobEffectInstance(
                    flyEffect,
                    currentDuration + 1,
                    amplifier,
                    ambient,
                    visible,
                    showIcon
            ));

        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("FlyEffectPreservationHandler: tick failed", t);
        }
    }
}
