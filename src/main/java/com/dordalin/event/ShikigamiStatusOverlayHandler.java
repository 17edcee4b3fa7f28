/*
 * Builds up to ten text lines describing a living entity and writes them, with a show flag, into a
 * player's persistent data under the keys DataSixEyes1 to DataSixEyes10. The clear methods set the
 * flag to false and blank every line instead of removing keys. Missing or short line arrays are
 * padded with empty strings.
 */
package com.dordalin.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shared helper that writes and clears the shikigami status overlay lines
 * kept in a player's persistent data.
 */
public final class ShikigamiStatusOverlayHandler {

    public static final String TAG_SHOW = "JJADDON_SHIKIGAMI_SCAN";
    /**
     * The array is indexed 0 to 9, while the stored keys run from DataSixEyes1 to DataSixEyes10.
     */
    public static final int DATA_LINE_COUNT = 10;

    private ShikigamiStatusOverlayHandler() {
    }

    public static String[] buildOverlayLines(LivingEntity target) {
        String[] lines = emptyLines();
        if (target == null) {
            return lines;
        }

        lines[0] = target.m_7755_().getString();
        // Health and max health are rounded to whole numbers, e.g. 17.6 of 20.0 shows as 18/20.
        lines[1] = "Health: " + Math.round(target.m_21223_()) + "/" + Math.round(target.m_21233_());

        ItemStack main = target.m_21205_();
        lines[3] = main.m_41619_() ? "" : ("Main Hand: " + main.m_41786_().getString());

        ItemStack off = target.m_21206_();
        lines[4] = off.m_41619_() ? "" : ("Off Hand: " + off.m_41786_().getString());

        for (int i = 0; i < 4; i++) {
            // The index is reversed, so Armor1 reads armour index 3 and Armor4 reads index 0.
            int slotIndex = 3 - i;
            ItemStack armor = target.m_6844_(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, slotIndex));
            lines[5 + i] = armor.m_41619_() ? "" : ("Armor" + (i + 1) + ": " + armor.m_41786_().getString());
        }

        return lines;
    }

    public static void applyOverlayData(Player player, LivingEntity target) {
        if (player == null) {
            return;
        }
        applyOverlay(player.getPersistentData(), buildOverlayLines(target), true);
    }

    public static void applyOverlay(CompoundTag data, String[] lines, boolean show) {
        if (data == null) {
            return;
        }
        if (!show) {
            clearOverlay(data);
            return;
        }

        data.m_128379_(TAG_SHOW, true);
        // A null array is written as all empty lines, and safeLine blanks any index that is
        // missing or null.
        String[] resolved = lines == null ? emptyLines() : lines;
        for (int i = 0; i < DATA_LINE_COUNT; i++) {
            data.m_128359_("DataSixEyes" + (i + 1), safeLine(resolved, i));
        }
    }

    public static void clearOverlay(Player player) {
        if (player == null) {
            return;
        }
        clearOverlay(player.getPersistentData());
    }

    public static void clearOverlay(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.m_128379_(TAG_SHOW, false);
        for (int i = 1; i <= DATA_LINE_COUNT; i++) {
            data.m_128359_("DataSixEyes" + i, "");
        }
    }

    public static String[] emptyLines() {
        String[] lines = new String[DATA_LINE_COUNT];
        for (int i = 0; i < DATA_LINE_COUNT; i++) {
            lines[i] = "";
        }
        return lines;
    }

    private static String safeLine(String[] lines, int index) {
        if (lines == null || index < 0 || index >= lines.length || lines[index] == null) {
            return "";
        }
        return lines[index];
    }
}
