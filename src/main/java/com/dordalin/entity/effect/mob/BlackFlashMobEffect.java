package com.dordalin.entity.effect.mob;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Black Flash effect, applied for a fixed time after a Black Flash lands.
 */
public class BlackFlashMobEffect extends MobEffect {
	public BlackFlashMobEffect() {
		super(MobEffectCategory.BENEFICIAL, 0);
	}

	@Override
	public String m_19481_() {
		return "effect.jja.black_flash";
	}
}
