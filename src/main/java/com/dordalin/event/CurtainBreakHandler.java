/*
 * Intercepts server-side breaking of curtain blocks. Any curtain block backed by a
 * CurtainBlockEntity in a ServerLevel is never actually broken, and CurtainService decides whether
 * the break is simply refused or the block is also restored.
 */
package com.dordalin.event;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.world.curtain.CurtainService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles curtain block breaking - the break is cancelled and the curtain block is restored
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CurtainBreakHandler {

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Level level = (Level) event.getLevel();
        if (level.m_5776_())
            return;

        var state = event.getState();

        if (state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
            BlockPos pos = event.getPos();
            var blockEntity = level.m_7702_(pos);

            // A curtain block without a CurtainBlockEntity falls through, so its break is not
            // cancelled.
            if (blockEntity instanceof CurtainBlockEntity curtainBe && level instanceof ServerLevel serverLevel) {
                // When shouldBlockCurtainBreak is true the event is only cancelled. Otherwise it
                // is still cancelled and restoreCurtainBlock is called with the same position and
                // block entity.
                if (CurtainService.shouldBlockCurtainBreak(level, event.getPlayer(), curtainBe)) {
                    event.setCanceled(true);
                    return;
                }

                event.setCanceled(true);
                CurtainService.restoreCurtainBlock(serverLevel, pos, curtainBe);
            }
        }
    }
}
