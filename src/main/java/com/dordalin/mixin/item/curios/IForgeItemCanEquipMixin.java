/*
 * Replaces two default IForgeItem methods so that a stack for which CuriosArmorItemRules reports a
 * Curios-exclusive slot cannot be equipped in armor slots. canEquip rejects such stacks for any
 * ARMOR-type slot and otherwise compares Mob.m_147233_ for the stack with the requested slot.
 * getEquipmentSlot reports MAINHAND for such stacks and null for every other stack.
 */
package com.dordalin.mixin.item.curios;

import com.dordalin.system.util.CuriosArmorItemRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeItem;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(IForgeItem.class)
public interface IForgeItemCanEquipMixin {

    @Overwrite(remap = false)
    default boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
        // A null slot skips the exclusive check and goes straight to the comparison below.
        if (armorType != null
                && armorType.m_20743_() == EquipmentSlot.Type.ARMOR
                && CuriosArmorItemRules.getCuriosExclusiveSlot(stack) != null) {
            return false;
        }

        return Mob.m_147233_(stack) == armorType;
    }

    @Overwrite(remap = false)
    @Nullable
    default EquipmentSlot getEquipmentSlot(ItemStack stack) {
        if (CuriosArmorItemRules.getCuriosExclusiveSlot(stack) != null) {
            return EquipmentSlot.MAINHAND;
        }
        return null;
    }
}
