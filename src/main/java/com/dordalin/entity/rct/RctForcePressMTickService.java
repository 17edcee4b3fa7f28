/*
 * Counts down a per-player tick budget stored as JJA_FORCE_PRESS_M_TICKS in persistent data. When
 * the budget runs out, it clears the PRESS_M flag, which RctEligibilityService accepts as an
 * output trigger. It runs once per server player tick, in the END phase only.
 */
package com.dordalin.entity.rct;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clears PRESS_M force flag after N ticks.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RctForcePressMTickService {

    private RctForcePressMTickService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null) {
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (serverPlayer.m_9236_().m_5776_()) {
            return;
        }

        CompoundTag tag = serverPlayer.getPersistentData();
        final int remaining;
        try {
            remaining = tag.m_128451_("JJA_FORCE_PRESS_M_TICKS");
        } catch (Throwable ignored) {
            return;
        }

        // Zero or below means no countdown is active, so a PRESS_M flag set without a positive
        // counter is left alone here.
        if (remaining <= 0) {
            return;
        }

        // Example: starting at 3, the following ticks store 2 and then 1, and on the third tick
        // the counter becomes 0 and PRESS_M becomes false.
        int next = remaining - 1;
        try {
            if (next <= 0) {
                tag.m_128405_("JJA_FORCE_PRESS_M_TICKS", 0);
                tag.m_128379_("PRESS_M", false);
            } else {
                tag.m_128405_("JJA_FORCE_PRESS_M_TICKS", next);
            }
        } catch (Throwable ignored) {
        }
    }
}
