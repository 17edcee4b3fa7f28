// Stand-in for Forge's IForgeItem: the item extension whose equip rules the mod's mixin replaces.
package net.minecraftforge.common.extensions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public interface IForgeItem {
    default boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
        return Mob.m_147233_(stack) == armorType;
    }

    default EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }
}
