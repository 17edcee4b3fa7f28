/*
 * Answers two yes-or-no checks on a living entity: whether it has the physical gifted effect with
 * a value from m_19564_ of at least 4, and whether any of its six hand and armor slots holds a
 * stack with a nonzero CursePower number. hasCursedEnergyItem hands each slot's stack to
 * hasCursePowerTag in turn. A null entity or any thrown error gives false.
 */
package com.dordalin.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class GiftedHelpers {

	private GiftedHelpers() {
	}

	public static boolean isFullPhysicalGifted(LivingEntity living) {
		if (living == null)
			return false;
		try {
			// The effect is fetched from the registry supplier on each call, so a missing
			// registration returns false instead of failing.
			MobEffect effect = JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get();
			if (effect == null)
				return false;
			MobEffectInstance inst = living.m_21124_(effect);
			return inst != null && inst.m_19564_() >= 4;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static boolean hasCursedEnergyItem(LivingEntity living) {
		if (living == null)
			return false;
		try {
			return hasCursePowerTag(living.m_6844_(EquipmentSlot.MAINHAND))
					|| hasCursePowerTag(living.m_6844_(EquipmentSlot.OFFHAND))
					|| hasCursePowerTag(living.m_6844_(EquipmentSlot.HEAD))
					|| hasCursePowerTag(living.m_6844_(EquipmentSlot.CHEST))
					|| hasCursePowerTag(living.m_6844_(EquipmentSlot.LEGS))
					|| hasCursePowerTag(living.m_6844_(EquipmentSlot.FEET));
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static boolean hasCursePowerTag(ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return false;
		try {
			CompoundTag tag = stack.m_41783_();
			if (tag == null)
				return false;
			if (!tag.m_128441_("CursePower"))
				return false;
			// A missing CursePower key or a stored 0 counts as no cursed energy; negative values
			// count as present.
			return tag.m_128459_("CursePower") != 0D;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
