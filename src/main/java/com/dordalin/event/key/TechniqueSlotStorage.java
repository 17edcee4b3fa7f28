/*
 * Stores and reads the technique id and display name bound to each hotkey slot, keyed per active
 * character. slotKey and slotNameKey append a suffix from scopeSuffix, which uses
 * getActiveCharacterId and, for character id 15, isMahitoFormActive. Reads try the scoped key,
 * then the unsuffixed legacy key, then a default. Writes touch only scoped keys, while clearing
 * resets both kinds. Presence checks look inside the compound stored under ADDON_TAG in the
 * player's persistent data.
 */
package com.dordalin.event.key;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * [RESILIENT STORAGE]
 * - Stores slots under character-specific keys (e.g. C15_ISBDK0, C15_ISBDK1).
 * - Falls back to legacy keys without a suffix when reading.
 */
public final class TechniqueSlotStorage {

    private static final String ADDON_TAG = "dordalin";
    private static final net.minecraft.resources.ResourceLocation MAHITO_FORM_EFFECT_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "instant_spirit_bodyof_distorted_killing_effect");

    private TechniqueSlotStorage() {
    }

    //=================================
    // Storage Access
    //=================================
    public static String slotKey(Player player, int slot) {
        // Example: slot 2 for character 6 gives TECH_SLOT_2_C6; for character 15 with the form
        // effect active it gives TECH_SLOT_2_C15_ISBDK1.
        return "TECH_SLOT_" + slot + "_" + scopeSuffix(player);
    }

    public static String slotNameKey(Player player, int slot) {
        return "TECH_SLOT_NAME_" + slot + "_" + scopeSuffix(player);
    }

    public static int getStoredTechnique(Player player, int slot) {
        String scopedKey = slotKey(player, slot);
        // A scoped value wins over a legacy one; if neither key holds an int, the slot reads as 0.
        if (hasInt(player, scopedKey)) {
            return PlayerPersistentData.getInt(player, scopedKey);
        }

        String legacyKey = "TECH_SLOT_" + slot;
        if (hasInt(player, legacyKey)) {
            return PlayerPersistentData.getInt(player, legacyKey);
        }

        return 0;
    }

    public static String getStoredTechniqueName(Player player, int slot) {
        // The fallback order matches getStoredTechnique and ends in an empty string when neither
        // key holds a string.
        String scopedKey = slotNameKey(player, slot);
        if (hasString(player, scopedKey)) {
            return PlayerPersistentData.getString(player, scopedKey);
        }

        String legacyKey = "TECH_SLOT_NAME_" + slot;
        if (hasString(player, legacyKey)) {
            return PlayerPersistentData.getString(player, legacyKey);
        }

        return "";
    }

    //===============================
    // Storage Writes
    //===============================
    public static void setStoredTechnique(Player player, int slot, int techniqueId, String name) {
        // Write to the character-specific keys only
        PlayerPersistentData.setInt(player, slotKey(player, slot), techniqueId);
        // A null name is stored as an empty string, so a name written here is never read back as
        // null.
        PlayerPersistentData.setString(player, slotNameKey(player, slot), name == null ? "" : name);
    }

    public static void clearStoredTechnique(Player player, int slot) {
        // Clear both keys
        PlayerPersistentData.setInt(player, slotKey(player, slot), 0);
        PlayerPersistentData.setString(player, slotNameKey(player, slot), "");

        // The legacy keys are zeroed too, so a read that falls back to them after a clear cannot
        // return an older binding.
        PlayerPersistentData.setInt(player, "TECH_SLOT_" + slot, 0);
        PlayerPersistentData.setString(player, "TECH_SLOT_NAME_" + slot, "");
    }

    //=================================
    // Character-specific key suffix
    //=================================
    public static int getActiveCharacterId(Player player) {
        if (player == null) {
            return 0;
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            // The active technique comes from PlayerCurseTechnique2 when SecondTechnique is set,
            // otherwise from PlayerCurseTechnique, rounded to the nearest int.
            double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            int activeId = (int) Math.round(active);
            if (activeId != 0) {
                return activeId;
            }

            // With no active technique, the id is taken from PlayerSelectCurseTechnique in
            // hundreds: 1503 gives 15, while anything below 100, such as 99, gives 0.
            int selected = (int) Math.round(vars.PlayerSelectCurseTechnique);
            if (selected < 100) {
                return 0;
            }
            return selected / 100;
        } catch (Throwable t) {
            // Any Throwable yields 0, so slots fall back to the C0 scope.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("TechniqueSlotStorage: failed to resolve active CT", t);
            }
            return 0;
        }
    }

    private static String scopeSuffix(Player player) {
        int characterId = getActiveCharacterId(player);
        if (characterId == 15) {
            return "C" + characterId + "_ISBDK" + (isMahitoFormActive(player) ? "1" : "0");
        }
        return "C" + characterId;
    }

    private static boolean isMahitoFormActive(Player player) {
        try {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(MAHITO_FORM_EFFECT_ID);
            // A missing registry entry, a null player or any Throwable all count as not in form,
            // which gives the ISBDK0 suffix.
            return effect != null && player != null && player.m_21023_(effect);
        } catch (Throwable t) {
            return false;
        }
    }

    //=================================
    // NBT Helpers
    //=================================
    private static boolean hasInt(Player player, String key) {
        CompoundTag tag = getAddonTag(player);
        return tag.m_128425_(key, 3);
    }

    private static boolean hasString(Player player, String key) {
        CompoundTag tag = getAddonTag(player);
        return tag.m_128425_(key, 8);
    }

    private static CompoundTag getAddonTag(Player player) {
        // A null player or an absent ADDON_TAG compound yields a new empty tag, so hasInt and
        // hasString report false instead of throwing.
        if (player == null) return new CompoundTag();
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(ADDON_TAG, 10)) return new CompoundTag();
        return root.m_128469_(ADDON_TAG);
    }
}
