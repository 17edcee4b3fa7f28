/*
 * Forwards command and item-use-finish events to their handler classes. At the end of each server
 * level tick, it removes an active curtain once its caster's cursed energy is 0 or below. The
 * handlers are instance methods, so Forge calls them only on an instance registered on an event
 * bus.
 */
package com.dordalin.event;

import com.dordalin.event.handler.ItemUseHandler;
import com.dordalin.event.handler.TeleportCommandHandler;
import com.dordalin.world.curtain.CurtainSavedData;
import com.dordalin.world.curtain.CurtainService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DordaLinEvents {
    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts only at END, only when f_46443_ is false, and only on a ServerLevel.
        if (event.phase == TickEvent.Phase.END && !event.level.f_46443_) {
            if (event.level instanceof ServerLevel serverLevel) {
                CurtainSavedData data = CurtainSavedData.get(serverLevel);
                if (data.isActive() && data.getCasterUuid() != null) {
                    Player player = serverLevel.m_46003_(data.getCasterUuid());
                    // If the caster lookup in this level returns no player, the curtain is left as
                    // is.
                    if (player != null) {
                        double ce = CurtainService.getCursedEnergy(player);
                        // For example, ce 0.0 or -3 removes the curtain, while 0.5 keeps it.
                        if (ce <= 0) {
                            CurtainService.removeCurtain(serverLevel);
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        TeleportCommandHandler.onCommand(event);
    }

    @SubscribeEvent
    public void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        ItemUseHandler.onItemUseFinish(event);
    }
}
