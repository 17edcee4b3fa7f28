/*
 * Shows a centred rescue countdown while RescueClientState is active, and the tick handler ages
 * that state so the text disappears once updates stop arriving.
 */
package com.dordalin.client.revive;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientRescueOverlayHandler {

    private ClientRescueOverlayHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // This is called on every client tick whether or not a rescue is active; tick itself
        // returns early when inactive.
        RescueClientState.tick();
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (event == null) return;
        if (!RescueClientState.isActive()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;

        // Hide during other GUIs (keep chat allowed)
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();

        int secondsLeft = RescueClientState.getSecondsLeft();

        // The text is centred horizontally and sits 10 pixels below the vertical middle; on a
        // 480x270 GUI it lands at x 240, y 145, with secondsLeft passed as the translation
        // argument.
        int yCenter = h / 2 + 10;
        g.m_280653_(
                mc.f_91062_,
                Component.m_237110_("jja.revive.rescue_time_left", new Object[]{secondsLeft}),
                w / 2,
                yCenter,
                0xFFFFFF
        );
    }
}
