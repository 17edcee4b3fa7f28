package com.dordalin.entity.effect.mob;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Cooldown Time Shadow effect.
 * Mob effect marking the shadow cooldown.
 */
public class CooldownTimeShadowMobEffect extends MobEffect {
	public CooldownTimeShadowMobEffect() {
		// Registered as harmful with colour value 0.
		super(MobEffectCategory.HARMFUL, 0);
	}

	@Override
	public String m_19481_() {
		// Fixed string, independent of the entity or amplifier.
		return "effect.jja.cooldown_time_shadow";
	}
}
