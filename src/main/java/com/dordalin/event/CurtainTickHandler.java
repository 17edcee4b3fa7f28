/*
 * Advances an active curtain on each server level tick by generating one shell layer per tick,
 * from its current Y offset downward, then running the deferred fill step. When the lowest layer
 * is generated, the online caster gets the curtain effect with infinite duration. From then on,
 * losing that effect makes the handler remove the curtain. All progress is read from and written
 * back to CurtainSavedData.
 */
package com.dordalin.event;

import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.world.curtain.CurtainSavedData;
import com.dordalin.world.curtain.CurtainService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles server tick for curtain generation with mob effect management
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CurtainTickHandler {

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        if (!(event.level instanceof ServerLevel serverLevel))
            return;

        CurtainSavedData data = CurtainSavedData.get(serverLevel);
        if (!data.isActive())
            return;

        // Work stops only when both caster and center are missing. A curtain with a center but no
        // caster still generates, but never gets the effect or the loss check.
        if (data.getCasterUuid() == null && data.getCenterPos() == null)
            return;

        int currentY = data.getCurrentY();
        double radius = data.getRadius();
        // Lowest layer offset: for radius 10.4 the rounding gives 10, so minY is -15. Once that
        // layer is done, currentY sits at -16 and only the deferred fill and the effect check run.
        int minY = -(int) Math.round(radius) - 5;

        MobEffect curtainEffect = DordaLinModMobEffects.CURTAIN.get();

        // Get caster player for mob effect management
        ServerPlayer caster = null;
        if (data.getCasterUuid() != null) {
            // Null while the caster is offline, which skips effect activation on the last layer
            // and the loss check below.
            caster = serverLevel.m_7654_().m_6846_().m_11259_(data.getCasterUuid());
        }

        if (currentY >= minY) {
            boolean generatingLastLayer = (currentY == minY);

            CurtainService.generateShellLayer(
                    serverLevel,
                    data.getCenterPos(),
                    data.getRadius(),
                    currentY,
                    data.getCasterUuid(),
                    data.getCurtainId());

            // Activate curtain effect on last layer
            if (!data.isCurtainEffectActivated() && generatingLastLayer && curtainEffect != null && caster != null) {
                caster.m_7292_(new MobEffectInstance(
                        curtainEffect, -1, 0, false, false, false));
                data.setCurtainEffectActivated(true);
            }

            currentY--;
            data.setCurrentY(currentY);
        }

        CurtainService.tickDeferredFill(serverLevel, data);

        if (data.isCurtainEffectActivated() && curtainEffect != null && caster != null) {
            if (!caster.m_21023_(curtainEffect)) {
                CurtainService.removeCurtain(serverLevel);
            }
        }
    }
}
