package com.dordalin.entity.effect.mob;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Cooldown Time Doll effect.
 * Mob effect marking the Yaga doll technique cooldown.
 */
public class CooldownTimeDollMobEffect extends MobEffect {
	public CooldownTimeDollMobEffect() {
		super(MobEffectCategory.HARMFUL, 0);
	}

	@Override
	public String m_19481_() {
		return "effect.jja.cooldown_time_doll";
	}
}
