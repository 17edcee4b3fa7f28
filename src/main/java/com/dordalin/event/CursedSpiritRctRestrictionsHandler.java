package com.dordalin.event;

import com.dordalin.entity.rct.PlayerRctDataService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Enforces RCT restrictions for Cursed Spirits:
 * - Cannot obtain RCT naturally
 * - Cannot use Master RCT (handled elsewhere)
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedSpiritRctRestrictionsHandler {
    private CursedSpiritRctRestrictionsHandler() {}

    private static boolean isCursedSpirit(ServerPlayer player) {
        return PlayerPersistentData.isCursedSpirit(player);
    }

    /**
     * Every tick, ensure Cursed Spirits don't have innate RCT talent
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null)
            return;
        // Runs only in the END phase, so a talent granted earlier in the same tick is cleared
        // before the tick finishes.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (!(event.player instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;

        if (!isCursedSpirit(player))
            return;

        // The talent is written only when it is set, so ticks where it is already off make no
        // change. A failure is logged at debug level and retried on the next tick.
        try {
            // If they somehow have RCT talent, remove it.
            if (PlayerRctDataService.hasInnateRctTalent(player)) {
                PlayerRctDataService.setInnateRctTalent(player, false);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("onPlayerTick: failed to enforce RCT restrictions", t);
        }
    }
}
