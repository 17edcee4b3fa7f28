package com.dordalin.entity.effect;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinModMobEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small service for applying the "Black Flash" mob effect to living targets.
 */
public final class BlackFlashService {
	/**
	 * Never constructed; all members are static.
	 */
	private BlackFlashService() {
		// Utility class: prevent instantiation
	}
	/**
	 * Apply a Black Flash effect for a fixed duration (ticks).
	 */
	public static void applyFixedBlackFlash(LivingEntity living, int durationTicks) {
		if (living == null) return;
		try {
			MobEffect eff = DordaLinModMobEffects.BLACK_FLASH.get();
			// Nothing is applied when the registered effect resolves to null.
			if (eff == null) return;
			// Amplifier 0 is the lowest level; durationTicks is passed through without any range
			// check.
			MobEffectInstance mei = new MobEffectInstance(
					eff,
					durationTicks,
					0,
					true,   // ambient
					true    // showParticles
			);
			living.m_7292_(mei);
		} catch (RuntimeException ex) {
			// Runtime failures never reach the caller; they are logged only when debug logging is
			// enabled.
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug("BlackFlashService: apply failed", ex);
		}
	}
}
