/*
 * Sends the player's technique slots to their client on login, respawn and dimension change, so
 * the client copy is refreshed whenever the player entity is set up again. Each event passes the
 * server player to syncToClient, which builds the packet from the player's current state. Failures
 * are swallowed, so a failed sync never breaks the event.
 */
package com.dordalin.event;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TechniqueSlotsSyncPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "dordalin")
public final class TechniqueSlotSyncLoginHandler {
    private TechniqueSlotSyncLoginHandler() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            // Handlers run only for server players, so client-side or other entities are ignored.
            if (!(event.getEntity() instanceof ServerPlayer sp))
                return;
            syncToClient(sp);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp))
                return;
            syncToClient(sp);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp))
                return;
            syncToClient(sp);
        } catch (Throwable ignored) {
        }
    }

    private static void syncToClient(ServerPlayer player) {
        // Sent only to this player's connection; the packet content comes from
        // TechniqueSlotsSyncPacket.fromPlayer at the time of the event.
        DordaLinNetworking.PACKETHANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                TechniqueSlotsSyncPacket.fromPlayer(player));
    }
}
