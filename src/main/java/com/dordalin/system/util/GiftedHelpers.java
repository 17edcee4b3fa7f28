package com.dordalin.system.util;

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

    /**
     * Returns true if the entity has the Physical Gifted effect with amplifier 4 or higher.
     */
    public static boolean isFullPhysicalGifted(LivingEntity living) {
        if (living == null) {
            return false;
        }
        try {
            // A failure to resolve the effect is caught and returns false.
            MobEffect effect = JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get();
            if (effect == null) {
                return false;
            }
            MobEffectInstance inst = living.m_21124_(effect);
            return inst != null && inst.m_19564_() >= 4;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true if any equipment slot has a curse-power item with a non-zero CursePower NBT value.
     */
    public static boolean hasCursedEnergyItem(LivingEntity living) {
        if (living == null) {
            return false;
        }
        try {
            // The six slots are checked in order, and the first tagged stack ends the check.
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

    /**
     * Returns true if the item stack is non-empty and its NBT has a non-zero "CursePower" double value.
     */
    public static boolean hasCursePowerTag(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag == null) {
                return false;
            }
            // A stack without the CursePower key never counts.
            if (!tag.m_128441_("CursePower")) {
                return false;
            }
            // Any value other than exactly 0.0 passes, negatives included.
            return tag.m_128459_("CursePower") != 0.0D;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
