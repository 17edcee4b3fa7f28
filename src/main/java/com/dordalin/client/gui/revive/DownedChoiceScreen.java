/*
 * Shows a screen for a downed player with one of two layouts, chosen by
 * DownedClientState.isCoreMode when the screen initialises. Core mode shows one button that sends
 * DownedCoreActivatePacket. Otherwise the screen shows a give-up button plus lines for the seconds
 * left and the revives remaining. In core mode each render also sends DownedCoreAwakenPacket once
 * when the state says it is due, and re-syncs the core button's active and visible flags with
 * isCoreClickable.
 */
package com.dordalin.client.gui.revive;

import com.dordalin.client.revive.DownedClientState;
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
	 * Set only in the core-mode layout; otherwise it stays null, which render checks before using
	 * it.
	 */
	private Button coreButton;

	public DownedChoiceScreen() {
		super(Component.m_237115_("jja.downed.title"));
	}

	@Override
	protected void m_7856_() {
		// Buttons are 200 wide, so placing them at cx - 100 centres them horizontally.
		int cx = this.f_96543_ / 2;
		int cy = this.f_96544_ / 2;

		if (DownedClientState.isCoreMode()) {
			coreButton = Button.m_253074_(Component.m_237115_("jja.downed.core"), b -> {
				// Clickability is rechecked at click time because the state can change between
				// frames.
				if (!DownedClientState.isCoreClickable()) return;
				DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreActivatePacket());
				// Deactivating after sending blocks repeat clicks, but render resets the flag from
				// isCoreClickable on every frame.
				b.f_93623_ = false;
			}).m_252987_(cx - 100, cy - 10, 200, 20).m_253136_();
			coreButton.f_93623_ = DownedClientState.isCoreClickable();
			coreButton.f_93624_ = DownedClientState.isCoreClickable();
			this.m_142416_(coreButton);
		} else {
			// Unlike the core button, render never updates this button, so once clicked it stays
			// inactive.
			this.m_142416_(Button.m_253074_(Component.m_237115_("jja.downed.give_up"), b -> {
				DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedGiveUpPacket());
				b.f_93623_ = false;
			}).m_252987_(cx - 100, cy + 25, 200, 20).m_253136_());
		}
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Cover the world behind the screen
		this.m_280273_(guiGraphics);

		if (DownedClientState.isCoreMode()) {
			int sec = DownedClientState.getCoreModeSecondsElapsed();

			// C -> S: send the awaken signal once
			if (DownedClientState.shouldSendCoreAwakenPacketNow()) {
				// Send errors are swallowed and the packet is still marked sent, so a failed send
				// is not retried.
				try {
					DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreAwakenPacket());
				} catch (Throwable ignored) {
				}
				DownedClientState.markCoreAwakenPacketSent();
			}

			if (coreButton != null) {
				boolean clickable = DownedClientState.isCoreClickable();
				coreButton.f_93623_ = clickable;
				coreButton.f_93624_ = clickable;
			}

			if (!DownedClientState.isCoreClickable()) {
				// The message switches at 4 seconds: 0 to 3 show stage1 and 4 onward show stage2,
				// until the core becomes clickable and the text is hidden.
				Component msg = sec < 4 ? Component.m_237115_("jja.downed.core_stage1") : Component.m_237115_("jja.downed.core_stage2");
				guiGraphics.m_280653_(this.f_96547_, msg, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xFFFFFF);
			}

			// The base render draws the added buttons after the text; the return skips the
			// countdown layout.
			super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
			return;
		}

		int sec = DownedClientState.getSecondsLeft();
		// The seconds value fills the translation's placeholder.
		Component msg1 = Component.m_237110_("jja.downed.time_left", sec);
		int reviveRemain = DownedClientState.getReviveRemaining();
		Component msg2 = Component.m_237110_("jja.downed.revive_remaining", reviveRemain);

		// The two lines sit 10 above and 5 below the vertical centre, so they are 15 pixels apart.
		guiGraphics.m_280653_(this.f_96547_, msg1, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xFFFFFF);
		guiGraphics.m_280653_(this.f_96547_, msg2, this.f_96543_ / 2, this.f_96544_ / 2 + 5, 0xFFFFFF);

		super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
