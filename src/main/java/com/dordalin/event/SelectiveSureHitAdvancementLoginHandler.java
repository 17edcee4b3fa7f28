/*
 * Tries to grant the selective sure-hit advancement when a server player logs in, using their
 * recorded domain-use count. Every failure is swallowed so login is never interrupted. If reading
 * the count throws, no award is attempted.
 */
package com.dordalin.event;

import com.dordalin.world.domain.PlayerDomainService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tries to award the selective sure-hit advancement when a player logs in,
 * based on their recorded domain usage.
 */
@Mod.EventBusSubscriber(modid = "dordalin")
public final class SelectiveSureHitAdvancementLoginHandler {

    private SelectiveSureHitAdvancementLoginHandler() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            // Client-side or serverless players are skipped, since both the count and the award
            // need a server player.
            if (!(event.getEntity() instanceof ServerPlayer sp))
                return;
            if (sp.m_20194_() == null)
                return;

            int used;
            try {
                used = PlayerDomainService.getDomainUsed(sp);
            } catch (Throwable t) {
                return;
            }

            try {
                PlayerDomainService.tryAwardSelectiveSureHitAdvancement(sp, used);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
