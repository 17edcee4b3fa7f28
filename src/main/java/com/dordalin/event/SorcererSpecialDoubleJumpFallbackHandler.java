/*
 * Applies the Sukuna effect's active-tick procedure to server players who don't have the Sukuna
 * effect but hold a positive sorcerer special stage. Both checks come from
 * SorcererSpecialDoubleJumpCommandService. The handler runs at lowest priority at the end of each
 * player tick.
 */
package com.dordalin.event;

import com.dordalin.system.util.SorcererSpecialDoubleJumpCommandService;

import net.mcreator.jujutsucraft.procedures.SukunaEffectOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SorcererSpecialDoubleJumpFallbackHandler {
    private SorcererSpecialDoubleJumpFallbackHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null || event.phase != TickEvent.Phase.END) {
            return;
        }
        // Also returns when the player's level reports the client side, so the procedure runs only
        // on the server.
        if (!(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }

        boolean hasSukunaEffect = SorcererSpecialDoubleJumpCommandService.hasSukunaEffect(player);
        // Players who already have the effect are skipped, so the procedure doesn't run again here
        // for them.
        if (hasSukunaEffect) {
            return;
        }

        int stage = SorcererSpecialDoubleJumpCommandService.resolveHighestSorcererSpecialStage(player);
        // A stage of zero or below means no sorcerer special stage; only positive stages trigger
        // the procedure.
        if (stage <= 0) {
            return;
        }

        SukunaEffectOnEffectActiveTickProcedure.execute(player);
    }
}
