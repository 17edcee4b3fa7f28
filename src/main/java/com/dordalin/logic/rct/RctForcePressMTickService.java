/*
 * Counts down a per-player persistent integer "JJA_FORCE_PRESS_M_TICKS" once per server tick and
 * clears the "PRESS_M" flag on the tick the counter runs out.
 */
package com.dordalin.logic.rct;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RctForcePressMTickService {

    private RctForcePressMTickService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null)return;
        // Acting only in the END phase means the counter drops by one per tick, not twice.
        if (event.phase != TickEvent.Phase.END)return;
        Player player = event.player;
        if (!(player instanceof ServerPlayer sp))
            return;
        // Persistent data is changed only on the server side.
        if (sp.m_9236_().m_5776_())
            return;

        CompoundTag tag = sp.getPersistentData();
        int ticks;
        try {
            ticks = tag.m_128451_("JJA_FORCE_PRESS_M_TICKS");
        } catch (Throwable ignored) {
            return;
        }
        // A zero, negative or absent counter leaves PRESS_M untouched, so this never turns the
        // flag off unless a countdown is running.
        if (ticks <= 0)return;

        ticks--;
        try {
            // Example: a stored value of 1 becomes 0 here, so the counter is written as 0 and
            // PRESS_M is set to false on that same tick. A value of 3 is simply stored as 2.
            if (ticks <= 0) {
                tag.m_128405_("JJA_FORCE_PRESS_M_TICKS", 0);
                tag.m_128379_("PRESS_M", false);
            } else {
                tag.m_128405_("JJA_FORCE_PRESS_M_TICKS", ticks);
            }
        } catch (Throwable ignored) {
        }
    }
}
