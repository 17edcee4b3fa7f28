/*
 * Removes every attribute modifier from a Curios-exclusive armor item when it is queried for the
 * vanilla equipment slot that CuriosArmorItemRules assigns to it. Items with no assigned slot, and
 * queries for any other slot, keep their modifiers.
 */
package com.dordalin.event;

import com.dordalin.system.util.CuriosArmorItemRules;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CuriosArmorAttributeStripHandler {
    private CuriosArmorAttributeStripHandler() {}

    @SubscribeEvent
    public static void onItemAttributeModifier(ItemAttributeModifierEvent event) {
        if (event == null) return;

        ItemStack stack = event.getItemStack();
        EquipmentSlot exclusiveSlot = CuriosArmorItemRules.getCuriosExclusiveSlot(stack);
        if (exclusiveSlot == null) return;

        // Curios-only armor gives no attributes in its vanilla armor slot
        if (event.getSlotType() != exclusiveSlot) return;

        // Clears every modifier in this query, including any that earlier listeners added.
        event.clearModifiers();
    }
}
