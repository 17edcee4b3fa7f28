/*
 * Drives the client's downed interface from DownedClientState. At the end of each client tick it
 * advances the core timer and opens a DownedChoiceScreen once per downed period, but only if no
 * screen is already open. An inventory screen that opens while the player is downed is swapped for
 * that choice screen. After the vignette overlay it draws a full-screen gradient, and each handler
 * returns early when the player is not downed.
 */
package com.dordalin.client.revive;

import com.dordalin.client.gui.revive.DownedChoiceScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientDownedScreenHandler {

    private ClientDownedScreenHandler() {}

    private static final int DOWNED_GRADIENT_START = 0x60500000;
    private static final int DOWNED_GRADIENT_END = 0x90FF0000;

    /**
     * The matrix state is saved, shifted to z -300 for the gradient and then restored, so the
     * shift doesn't carry into later rendering.
     */
    private static void renderRedOverlay(GuiGraphics guiGraphics, int width, int height) {
        if (guiGraphics == null) return;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, -300.0F);

        guiGraphics.m_280024_(0, 0, width, height, DOWNED_GRADIENT_START, DOWNED_GRADIENT_END);

        guiGraphics.m_280168_().m_85849_();
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (event == null) return;

        if (!DownedClientState.isDowned()) return;

        // Lock only inventory; allow other GUIs (escape menu, settings, etc.).
        if (event.getNewScreen() instanceof InventoryScreen) {
            event.setNewScreen(new DownedChoiceScreen());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!DownedClientState.isDowned()) return;
        // This runs before the screen checks, so the core timer keeps counting while any screen is
        // open.
        DownedClientState.onClientTickEnd();
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        if (mc.f_91080_ != null) return;
        // markScreenShown stops the screen reopening after the player closes it; set clears that
        // flag only when the player newly becomes downed.
        if (!DownedClientState.shouldShowScreen()) return;
        DownedClientState.markScreenShown();
        mc.m_91152_(new DownedChoiceScreen());
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (event == null) return;
        if (!DownedClientState.isDowned()) return;

        // Matching this single overlay draws the gradient once per frame instead of after every
        // overlay.
        if (event.getOverlay() != VanillaGuiOverlay.VIGNETTE.type()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;

        GuiGraphics guiGraphics = event.getGuiGraphics();

        int width = guiGraphics.m_280182_();
        int height = guiGraphics.m_280206_();

        renderRedOverlay(guiGraphics, width, height);
    }
}
