/*
 * Creates and registers the mod's key mappings when RegisterKeyMappingsEvent arrives. Each mapping
 * is an anonymous KeyMapping subclass whose boolean state-change override first lets the base
 * class update and then forwards three things to ClientKeyHandler.onKeyChanged: the mapping's own
 * name, the mapping itself and the pressed flag. The mappings live in public static fields that
 * stay null until register runs. All of them share the "key.categories.jja" category, the IN_GAME
 * conflict context and the same default key constant.
 */
package com.dordalin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;

public final class DordaLinKeybinds {

	/**
	 * Assigned only inside register, so reading it earlier yields null.
	 */
	public static KeyMapping JJA_PRESS_SKILL_REGISTRATION = null;
	/**
	 * Ten slots indexed by digit: slot i holds the mapping named "key.jja.press_" + i, so slot 3
	 * is key.jja.press_3; every slot is null until register fills it.
	 */
	public static KeyMapping[] JJA_PRESS_0_TO_9 = new KeyMapping[10];
	public static KeyMapping JJA_PRESS_BRAIN_DESTRUCTION = null;
	public static KeyMapping JJA_PRESS_BRAIN_REGENERATION = null;
	public static KeyMapping JJA_PRESS_AUTO_RCT = null;
	public static KeyMapping JJA_PRESS_RCT_OUTPUT = null;
	public static KeyMapping JJA_PRESS_CURTAIN = null;
	public static KeyMapping JJA_PRESS_HOLLOW_WICKER_BASKET = null;
	public static KeyMapping JJA_PRESS_SUMMON_ENHANCEMENT_TOGGLE = null;

	/**
	 * Each call builds fresh mappings and overwrites the fields, so the values stored are the
	 * instances handed to the event.
	 */
	@OnlyIn(Dist.CLIENT)
	public static void register(RegisterKeyMappingsEvent event) {
		// The name passed to onKeyChanged repeats the mapping's own name so the handler can tell
		// mappings apart; when renaming a mapping, change both strings.
		JJA_PRESS_SKILL_REGISTRATION = new KeyMapping("key.jja.press_skill_registration", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				// The base call runs first so the mapping's own pressed state is already updated
				// when the handler inspects it.
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_skill_registration", this, isDown);
			}
		};
		event.register(JJA_PRESS_SKILL_REGISTRATION);
		
		// Number keys 0-9, each reporting its own key name
		int i;
		for (i = 0; i < 10; i++) {
			// The anonymous class can only capture effectively final locals, so the loop counter
			// is copied; each mapping then reports its own digit rather than the counter's final
			// value of 10.
			final int index = i;
			JJA_PRESS_0_TO_9[i] = new KeyMapping("key.jja.press_" + i, KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
				@Override
				public void m_7249_(boolean isDown) {
					super.m_7249_(isDown);
					ClientKeyHandler.onKeyChanged("key.jja.press_" + index, this, isDown);
				}
			};
			event.register(JJA_PRESS_0_TO_9[i]);
		}

		// The remaining mappings follow the same pattern: construct, forward state changes under
		// the same name, and register with the event.
		JJA_PRESS_BRAIN_DESTRUCTION = new KeyMapping("key.jja.press_brain_destruction", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_brain_destruction", this, isDown);
			}
		};
		event.register(JJA_PRESS_BRAIN_DESTRUCTION);

		JJA_PRESS_BRAIN_REGENERATION = new KeyMapping("key.jja.press_brain_regeneration", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_brain_regeneration", this, isDown);
			}
		};
		event.register(JJA_PRESS_BRAIN_REGENERATION);

		JJA_PRESS_AUTO_RCT = new KeyMapping("key.jja.press_auto_rct", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_auto_rct", this, isDown);
			}
		};
		event.register(JJA_PRESS_AUTO_RCT);

		JJA_PRESS_RCT_OUTPUT = new KeyMapping("key.jja.press_rct_output", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_rct_output", this, isDown);
			}
		};
		event.register(JJA_PRESS_RCT_OUTPUT);

		JJA_PRESS_CURTAIN = new KeyMapping("key.jja.press_curtain", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_curtain", this, isDown);
			}
		};
		event.register(JJA_PRESS_CURTAIN);

		JJA_PRESS_HOLLOW_WICKER_BASKET = new KeyMapping("key.jja.press_hollow_wicker_basket", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_hollow_wicker_basket", this, isDown);
			}
		};
		event.register(JJA_PRESS_HOLLOW_WICKER_BASKET);

		JJA_PRESS_SUMMON_ENHANCEMENT_TOGGLE = new KeyMapping("key.jja.press_summon_enhancement_toggle", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.jja") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
				ClientKeyHandler.onKeyChanged("key.jja.press_summon_enhancement_toggle", this, isDown);
			}
		};
		event.register(JJA_PRESS_SUMMON_ENHANCEMENT_TOGGLE);
	}
}
