/*
 * Decides which armour items may go into the Curios armour slots, using two fixed sets of
 * jujutsucraft registry ids. Each listed item belongs to exactly one slot, head or chest, and it
 * is allowed only when the requested slot matches that one. For example, the sunglasses helmet
 * resolves to HEAD, so asking about CHEST for it returns false. Any unlisted item returns false
 * for every slot.
 */
package com.dordalin.system.util;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CuriosArmorItemRules {

    /**
     * Items accepted only in the head slot.
     */
    private static final Set<ResourceLocation> HEAD_ITEMS = Set.of(
            id("jujutsucraft", "sunglasses_helmet"),
            id("jujutsucraft", "blindfold_bandage_helmet"),
            id("jujutsucraft", "uniform_gojo_helmet"),
            id("jujutsucraft", "hanami_eye_helmet"),
            id("jujutsucraft", "mahoraga_wheel_helmet")
    );

    /**
     * Items accepted only in the chest slot; no id appears in both sets.
     */
    private static final Set<ResourceLocation> CHEST_ITEMS = Set.of(
            id("jujutsucraft", "cursed_spirit_armoury_chestplate"),
            id("jujutsucraft", "wing_king_chestplate"),
            id("jujutsucraft", "clothes_dagon_chestplate"),
            id("jujutsucraft", "clothes_angel_chestplate"),
            id("jujutsucraft", "sukuna_body_chestplate")
    );

    private CuriosArmorItemRules() {
    }

    public static boolean isAllowedCuriosArmor(
            ItemStack stack,
            LivingEntity entity,
            EquipmentSlot targetSlot
    ) {
        // Null or empty stacks are rejected before any registry lookup.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        return isWhitelistedItem(stack, targetSlot);
    }

    /**
     * Returns null for null or empty stacks, for items with no registry key, and for any item
     * found in neither set.
     */
    public static EquipmentSlot getCuriosExclusiveSlot(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }

        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());

        if (key == null) {
            return null;
        }

        if (HEAD_ITEMS.contains(key)) return EquipmentSlot.HEAD;
        if (CHEST_ITEMS.contains(key)) return EquipmentSlot.CHEST;

        return null;
    }

    private static boolean isWhitelistedItem(
            ItemStack stack,
            EquipmentSlot targetSlot
    ) {
        EquipmentSlot exclusiveSlot = getCuriosExclusiveSlot(stack);
        // A null targetSlot never matches, because a null exclusive slot is already rejected
        // before the equality check.
        return exclusiveSlot != null && exclusiveSlot == targetSlot;
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
