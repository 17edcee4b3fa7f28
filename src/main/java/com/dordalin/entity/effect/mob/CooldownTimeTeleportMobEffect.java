package com.dordalin.entity.effect.mob;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Cooldown Time Teleport effect.
 * Mob effect marking the teleport cooldown.
 */
public class CooldownTimeTeleportMobEffect extends MobEffect {
	public CooldownTimeTeleportMobEffect() {
		super(MobEffectCategory.HARMFUL, 0);
	}

	@Override
	public String m_19481_() {
		return "effect.jja.cooldown_time_teleport";
	}
}
