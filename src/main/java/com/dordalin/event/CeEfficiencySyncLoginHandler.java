/*
 * Sends the player's CE efficiency to the client through
 * PlayerPersistentData.syncCeEfficiencyToClient on login, respawn and dimension change. Each
 * handler acts only on ServerPlayer entities. Each swallows any throwable, so a failed sync
 * neither interrupts the event nor shows in the log.
 */
package com.dordalin.event;

import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin")
public final class CeEfficiencySyncLoginHandler {
    private CeEfficiencySyncLoginHandler() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            // Entities that are not a ServerPlayer return before any sync is attempted.
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            PlayerPersistentData.syncCeEfficiencyToClient(sp);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            PlayerPersistentData.syncCeEfficiencyToClient(sp);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            PlayerPersistentData.syncCeEfficiencyToClient(sp);
        } catch (Throwable ignored) {}
    }
}
