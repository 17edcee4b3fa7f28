/*
 * Reads and writes a player's head and chest armour through either the Curios slots named by
 * SLOT_HEAD and SLOT_BODY or the vanilla armour inventory. The effective stack prefers the first
 * filled Curios stack and falls back to the vanilla slot when the Curios slot is empty or missing.
 * Legs and feet have no Curios slot, so every Curios method returns an empty stack, false or
 * nothing for them, and only the vanilla methods act. Null players and non-armour slots never
 * throw; they yield an empty stack, false, or no change.
 */
package com.dordalin.system.util;

import java.util.Optional;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosArmorSlots {

    /**
     * Curios slot identifiers that HEAD and CHEST are mapped to.
     */
    public static final String SLOT_HEAD = "jja_head";
    public static final String SLOT_BODY = "jja_body";

    private CuriosArmorSlots() {}

    public static ItemStack getEffectiveArmorStack(Player player, EquipmentSlot slot) {
        if (player == null) return ItemStack.f_41583_;

        ItemStack curios = getCuriosArmorStack(player, slot);
        // A filled Curios stack wins even when its render toggle is off; only an empty Curios
        // result falls back to the vanilla armour slot.
        return curios.m_41619_() ? getVanillaArmorStack(player, slot) : curios;
    }

    public static ItemStack getVanillaArmorStack(Player player, EquipmentSlot slot) {
        if (player == null) return ItemStack.f_41583_;
        int index = toArmorInventoryIndex(slot);
        if (index < 0) return ItemStack.f_41583_;

        Inventory inv = player.m_150109_();
        // Guards against an armour list shorter than the four indices used by
        // toArmorInventoryIndex.
        if (index >= inv.f_35975_.size()) return ItemStack.f_41583_;
        return inv.f_35975_.get(index);
    }

    public static void setVanillaArmorStack(Player player, EquipmentSlot slot, ItemStack stack) {
        if (player == null) return;
        int index = toArmorInventoryIndex(slot);
        if (index < 0) return;

        Inventory inv = player.m_150109_();
        if (index >= inv.f_35975_.size()) return;
        // A null stack is stored as the empty stack, and the inventory is then marked changed.
        inv.f_35975_.set(index, stack == null ? ItemStack.f_41583_ : stack);
        inv.m_6596_();
    }

    /**
     * True only when the player has a Curios inventory that holds this slot type with at least one
     * slot in it.
     */
    public static boolean hasCuriosArmorSlot(Player player, EquipmentSlot slot) {
        return getCuriosStacksHandler(player, slot)
                .map(stacks -> stacks.getSlots() > 0)
                .orElse(false);
    }

    public static ItemStack getCuriosArmorStack(Player player, EquipmentSlot slot) {
        return getFirstCuriosArmorEntry(player, slot).map(CuriosArmorEntry::stack).orElse(ItemStack.f_41583_);
    }

    /**
     * Unlike getCuriosArmorStack, returns empty when the first filled stack has rendering turned
     * off, so callers that draw armour can hide it.
     */
    public static ItemStack getVisibleCuriosArmorStack(Player player, EquipmentSlot slot) {
        return getFirstCuriosArmorEntry(player, slot)
                .filter(CuriosArmorEntry::renderEnabled)
                .map(CuriosArmorEntry::stack)
                .orElse(ItemStack.f_41583_);
    }

    public static boolean setCuriosArmorStack(Player player, EquipmentSlot slot, ItemStack stack) {
        return getCuriosStacksHandler(player, slot).map(stacksHandler -> {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            // A slot type with zero slots returns false without writing anything.
            if (stacks.getSlots() <= 0) return false;

            // Curios slot count > 1 is possible, so do not only write index 0.
            // Preferred strategy: overwrite the first non-empty slot, otherwise store in the first empty slot.
            int targetIndex = 0;
            // With three slots where only index 1 holds an item, index 1 is overwritten; with all
            // three empty, the loop finds nothing and index 0 is written.
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (!stacks.getStackInSlot(i).m_41619_()) {
                    targetIndex = i;
                    break;
                }
            }
            stacks.setStackInSlot(targetIndex, stack == null ? ItemStack.f_41583_ : stack);
            return true;
        }).orElse(false);
    }

    private static Optional<CuriosArmorEntry> getFirstCuriosArmorEntry(Player player, EquipmentSlot slot) {
        return getCuriosStacksHandler(player, slot).map(stacksHandler -> {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    // A render-flag list shorter than the slot count is read as rendering disabled
                    // instead of throwing.
                    boolean renderEnabled = stacksHandler.getRenders().size() > i
                            && stacksHandler.getRenders().get(i);
                    return new CuriosArmorEntry(stack, renderEnabled);
                }
            }
            // Returning null from the map turns the result into an empty Optional, the same
            // outcome as having no stacks handler.
            return null;
        });
    }

    private static Optional<ICurioStacksHandler> getCuriosStacksHandler(Player player, EquipmentSlot slot) {
        if (player == null) return Optional.empty();
        String slotId = toCuriosSlotId(slot);
        if (slotId == null) return Optional.empty();

        // Empty when the player has no Curios inventory or the inventory lacks this slot id.
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inv -> inv.getStacksHandler(slotId));
    }

    private static String toCuriosSlotId(EquipmentSlot slot) {
        // Hand slots and other non-armour slots map to no Curios slot.
        if (slot == null || slot.m_20743_() != EquipmentSlot.Type.ARMOR) return null;

        return switch (slot) {
            case HEAD -> SLOT_HEAD;
            case CHEST -> SLOT_BODY;
            case LEGS, FEET -> null;
            default -> null;
        };
    }

    private static int toArmorInventoryIndex(EquipmentSlot slot) {
        if (slot == null || slot.m_20743_() != EquipmentSlot.Type.ARMOR) return -1;

        // Index order in the vanilla armour list runs from feet at 0 up to head at 3.
        return switch (slot) {
            case FEET -> 0;
            case LEGS -> 1;
            case CHEST -> 2;
            case HEAD -> 3;
            default -> -1;
        };
    }

    private record CuriosArmorEntry(ItemStack stack, boolean renderEnabled) {
    }
}
