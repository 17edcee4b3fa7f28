/*
 * Triples a radius when a living entity has the domain expansion effect in open barrier form,
 * which holds when the value from m_19564_ is above 0 or its cnt2 persistent number is above 0. A
 * base radius of 0 or less is first replaced by the world's DomainExpansionRadius map variable.
 * Any failure returns the unscaled value.
 */
package com.dordalin.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class OpenBarrierDomainAutoAttackRange {

	private OpenBarrierDomainAutoAttackRange() {
	}

	public static double expandRadiusIfOpenBarrier(double baseRadius, Entity entity) {
		double effectiveBase = baseRadius;
		// Example: base 0 with a map radius of 16 yields 16, or 48 once open barrier applies.
		if (effectiveBase <= 0D && entity != null) {
			try {
				effectiveBase = JujutsucraftModVariables.MapVariables.get(entity.m_9236_()).DomainExpansionRadius;
			} catch (Throwable ignored) {
			}
		}
		if (!(entity instanceof LivingEntity living))
			return effectiveBase;

		try {
			MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
			if (domain == null)
				return effectiveBase;
			MobEffectInstance inst = living.m_21124_(domain);
			if (inst == null)
				return effectiveBase;

			boolean openBarrier = inst.m_19564_() > 0;

			if (!openBarrier) {
				try {
					// Checked only when the effect's own value is 0, as a second way to mark open
					// barrier.
					openBarrier = entity.getPersistentData().m_128459_("cnt2") > 0D;
				} catch (Throwable ignored) {
				}
			}

			if (!openBarrier)
				return effectiveBase;
		} catch (Throwable ignored) {
			return effectiveBase;
		}

		return effectiveBase * 3D;
	}
}
