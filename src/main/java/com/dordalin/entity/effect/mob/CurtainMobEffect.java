package com.dordalin.entity.effect.mob;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Curtain effect.
 * Held by the caster while their curtain stands; losing it takes the curtain down.
 */
public class CurtainMobEffect extends MobEffect {
	public CurtainMobEffect() {
		super(MobEffectCategory.NEUTRAL, 0);
	}

	@Override
	public String m_19481_() {
		return "effect.jja.curtain_effect";
	}
}
