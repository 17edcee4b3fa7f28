/*
 * Shows a downed player's choice screen in one of two layouts, picked by DownedClientState. In
 * core mode it offers one core button that sends an activate packet. Each render matches that
 * button to the clickable state and shows a stage message until the button becomes clickable.
 * Render also sends the awaken packet once when the client state says it is due. Otherwise the
 * screen offers a give-up button and shows the seconds left and the revive count. Buttons are
 * built from the mode read once at setup, while render re-reads it each frame, so a later mode
 * change switches the text but not the buttons.
 */
package com.dordalin.client.revive;

import com.dordalin.network.DownedCoreActivatePacket;
import com.dordalin.network.DownedCoreAwakenPacket;
import com.dordalin.network.DownedGiveUpPacket;
import com.dordalin.network.DordaLinNetworking;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DownedChoiceScreen extends Screen {

    /**
     * Set only in core mode and null otherwise, which render checks before syncing its flags.
     */
    private Button coreButton;

    public DownedChoiceScreen() {
        super(Component.m_237115_("dordalin.downed.title"));
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        if (DownedClientState.isCoreMode()) {

            this.coreButton = Button.m_253074_(
                            Component.m_237115_("dordalin.downed.core"),
                            btn -> {
                                // Re-checks the state at click time, since the flags may be a
                                // frame stale.
                                if (!DownedClientState.isCoreClickable()) return;
                                DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreActivatePacket());
                                // Blocks repeat sends until the next render, which resets this
                                // flag from isCoreClickable.
                                btn.f_93623_ = false;
                            }
                    )
                    .m_252987_(cx - 100, cy - 10, 200, 20)
                    .m_253136_();

            this.coreButton.f_93623_ = DownedClientState.isCoreClickable();
            this.coreButton.f_93624_ = DownedClientState.isCoreClickable();

            this.m_142416_(this.coreButton);
            // Core mode skips the give-up button entirely.
            return;
        }

        this.m_142416_(
                Button.m_253074_(
                                Component.m_237115_("dordalin.downed.give_up"),
                                btn -> {
                                    DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedGiveUpPacket());
                                    btn.f_93623_ = false;
                                }
                        )
                        .m_252987_(cx - 100, cy + 25, 200, 20)
                        .m_253136_()
        );
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gg);

        // Core mode: button unlocks by stage; stage text is shown while it is not clickable
        if (DownedClientState.isCoreMode()) {
            int seconds = DownedClientState.getCoreModeSecondsElapsed();

            // Send the awaken packet once when it becomes due
            if (DownedClientState.shouldSendCoreAwakenPacketNow()) {
                // Failures are swallowed and the next line still marks the packet as sent, so a
                // throwing send is not retried every frame.
                try { DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreAwakenPacket()); } catch (Throwable ignored) {}
                DownedClientState.markCoreAwakenPacketSent();
            }

            if (coreButton != null) {
                boolean clickable = DownedClientState.isCoreClickable();
                coreButton.f_93623_ = clickable;
                coreButton.f_93624_ = clickable;
            }

            if (!DownedClientState.isCoreClickable()) {
                // For example, 3 seconds elapsed shows stage one, and 4 or more shows stage two.
                Component msg = (seconds < 4)
                        ? Component.m_237115_("dordalin.downed.core_stage1")
                        : Component.m_237115_("dordalin.downed.core_stage2");
                // Drawn at cy - 10, the spot of the hidden core button.
                gg.m_280653_(this.f_96547_, msg, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xFFFFFF);
            }

            super.m_88315_(gg, mouseX, mouseY, partialTick);
            return;
        }

        int seconds = DownedClientState.getSecondsLeft();
        Component timeText = Component.m_237110_("dordalin.downed.time_left", seconds);

        int remaining = DownedClientState.getReviveRemaining();
        Component remainingText = Component.m_237110_("dordalin.downed.revive_remaining", remaining);

        gg.m_280653_(this.f_96547_, timeText, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xFFFFFF);
        // The two lines sit 15 pixels apart, above the give-up button at cy + 25.
        gg.m_280653_(this.f_96547_, remainingText, this.f_96543_ / 2, this.f_96544_ / 2 + 5, 0xFFFFFF);

        super.m_88315_(gg, mouseX, mouseY, partialTick);
    }
}
