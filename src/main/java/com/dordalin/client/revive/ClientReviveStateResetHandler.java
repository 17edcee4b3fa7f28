/*
 * Clears both the downed and the rescue client state on logging in and on logging out, so no
 * downed flag, timer or open choice screen carries over from an earlier connection.
 */
package com.dordalin.client.revive;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientReviveStateResetHandler {

    private ClientReviveStateResetHandler() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        DownedClientState.reset();
        RescueClientState.reset();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        DownedClientState.reset();
        RescueClientState.reset();
    }
}
