/*
 * Pairs a snapshot taken before a summon with a check after it. captureHeadState records the
 * Curios HEAD stack and whether the slot exists. consumeCuriosWheelOnSummonComplete empties the
 * slot only when the snapshot held the wheel, the player's persistent "skill" value is 0, and the
 * slot still holds the wheel.
 */
package com.dordalin.system.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Removes the Mahoraga wheel from the Curios HEAD slot once its summon completes,
 * if the wheel was there when the head state was captured.
 */
public final class MahoragaWheelCuriosCompat {

    private MahoragaWheelCuriosCompat() {}

    public record HeadState(ItemStack curiosHead, boolean hasCuriosHeadSlot) { }

    public static HeadState captureHeadState(Player player) {
        if (player == null) return null;
        ItemStack curios = CuriosArmorSlots.getCuriosArmorStack(player, EquipmentSlot.HEAD);
        boolean hasCurios = CuriosArmorSlots.hasCuriosArmorSlot(player, EquipmentSlot.HEAD);
        return new HeadState(curios.m_41777_(), hasCurios);
    }

    public static void consumeCuriosWheelOnSummonComplete(Player player, HeadState before) {
        // A null snapshot (from a null player at capture) or a player without a Curios HEAD slot
        // makes this a no-op.
        if (player == null || before == null || !before.hasCuriosHeadSlot()) return;
        if (before.curiosHead().m_41619_()
                || before.curiosHead().m_41720_() != JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()) {
            return;
        }
        // Any non-zero skill value skips the removal.
        if (player.getPersistentData().m_128459_("skill") != 0.0D) return;
        ItemStack current = CuriosArmorSlots.getCuriosArmorStack(player, EquipmentSlot.HEAD);
        // The live slot is rechecked so a wheel removed or replaced since the snapshot is left
        // alone.
        if (!current.m_41619_() && current.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()) {
            CuriosArmorSlots.setCuriosArmorStack(player, EquipmentSlot.HEAD, ItemStack.f_41583_);
        }
    }

}
