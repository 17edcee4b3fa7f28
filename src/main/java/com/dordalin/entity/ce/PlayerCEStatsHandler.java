/*
 * Keeps addon player stats in a compound tag, named by TAG, inside the player's persistent data.
 * Small int and double helpers read and write that tag, creating it when needed and swallowing
 * runtime failures. Public getters and setters cover CE pool, efficiency, Black Flash rate, landed
 * count and trait checks. rollTalentStatsIfTechniqueChanged rerolls pool, efficiency and BF rate
 * only when the technique pair differs from the last pair it stored.
 * rollCeTraitsOnCharacterSelected derives a trait from the capability's technique values, stores
 * it and awards matching advancements, and clearTalentStats drops rolled values so the next roll
 * treats the player as new.
 */
package com.dordalin.entity.ce;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * NBT storage helper for player-specific dordalin variables.
 *
 * Responsibilities:
 * - Store/restore addon CE stats under player.getPersistentData() -> tag "dordalin"
 * - Provide small public API wrappers for Talent-stat setters/getters
 */
public final class PlayerCEStatsHandler {
    /**
     * Used both as the key of the addon compound inside persistent data and as the namespace of
     * the advancements looked up in awardAddonAdvancementIfMissing.
     */
    private static final String TAG = "dordalin";
    private static final String CE_POOL_KEY = "ce_pool";
    private static final String CE_EFFICIENCY_KEY = "ce_efficiency";
    private static final String BF_RATE_KEY = "bf_rate";
    private static final String CE_TRAITS_KEY = "ce_traits";
    /**
     * These three keys record the technique pair that produced the current rolled stats; the flag
     * distinguishes a stored pair from one that was never written.
     */
    private static final String TALENT_STATS_LAST_CT_INIT_KEY = "talentStatsLastCtInit";
    private static final String TALENT_STATS_LAST_CT1_KEY = "talentStatsLastCt1";
    private static final String TALENT_STATS_LAST_CT2_KEY = "talentStatsLastCt2";

    /**
     * Stored trait values compared with ==, so any other stored number counts as neither rough nor
     * electric.
     */
    private static final int CE_TRAIT_NONE = 0;
    private static final int CE_TRAIT_ROUGH = 1;
    private static final int CE_TRAIT_ELECTRIC = 3;
    /**
     * Tolerance for comparing the stored technique doubles with the current ones, so tiny floating
     * differences do not trigger a reroll.
     */
    private static final double EPS = 1e-6;
    /** BF counter: number of Black Flash hits landed by this player. */
    private static final String BF_LANDED_KEY = "bf_landed";

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private PlayerCEStatsHandler() {}

    /* ---------------------------
       CE & Efficiency
       --------------------------- */
    public static int getCePool(Player player) {
        // Reads 0 when the player is null, the key is absent or holds a non-int tag.
        return getInt(player, CE_POOL_KEY);
    }

    public static void setCePool(Player player, int value) {
        setInt(player, CE_POOL_KEY, value);
    }

    public static double getCeEfficiency(Player player) {
        // Unlike getInt there is no type guard or custom default; failures and a null player give
        // 0.0.
        return getDouble(player, CE_EFFICIENCY_KEY);
    }

    public static void setCeEfficiency(Player player, double value) {
        setDouble(player, CE_EFFICIENCY_KEY, value);
    }

    /* ---------------------------
       Black Flash
       --------------------------- */
    public static int getBfRate(Player player) {
        return getInt(player, BF_RATE_KEY);
    }

    public static void setBfRate(Player player, int value) {
        setInt(player, BF_RATE_KEY, value);
    }

    /** Count of successful BF hits landed by this player. */
    public static int getBfLanded(Player player) {
        return getInt(player, BF_LANDED_KEY);
    }
    public static void setBfLanded(Player player, int value) {
        setInt(player, BF_LANDED_KEY, value);
    }
    /** Convenience: adds delta to the landed BF hit count. */
    public static void addBfLanded(Player player, int delta) {
        // Read-modify-write through the shared helpers; delta may be negative, and the sum follows
        // Java int overflow, wrapping past Integer.MAX_VALUE.
        if (player == null) return;
        try {
            int cur = getBfLanded(player);
            setBfLanded(player, cur + delta);
        } catch (RuntimeException ignored) {}
    }

    /* ---------------------------
       CE traits
       --------------------------- */
    public static boolean hasCeTraitRough(Player player) {
        // Absent key reads as CE_TRAIT_NONE, so a player never rolled has neither trait.
        return getInt(player, CE_TRAITS_KEY, CE_TRAIT_NONE) == CE_TRAIT_ROUGH;
    }

    public static boolean hasCeTraitElectric(Player player) {
        return getInt(player, CE_TRAITS_KEY, CE_TRAIT_NONE) == CE_TRAIT_ELECTRIC;
    }

    /* ---------------------------
       Talent stats
       --------------------------- */
    public static void clearTalentStats(Player player) {
        if (player == null) return;
        try {
            CompoundTag root = player.getPersistentData();
            // Obtaining the addon tag creates it if missing, so clearing also leaves an empty
            // addon tag behind.
            CompoundTag addon = getOrCreateAddonTag(player);

            addon.m_128473_(CE_POOL_KEY);
            addon.m_128473_(CE_EFFICIENCY_KEY);
            addon.m_128473_(BF_RATE_KEY);
            addon.m_128473_(CE_TRAITS_KEY);
            // Dropping the init flag and last pair makes the next
            // rollTalentStatsIfTechniqueChanged call reroll even if the technique is unchanged.
            addon.m_128473_(TALENT_STATS_LAST_CT_INIT_KEY);
            addon.m_128473_(TALENT_STATS_LAST_CT1_KEY);
            addon.m_128473_(TALENT_STATS_LAST_CT2_KEY);

            root.m_128365_(TAG, addon);
        } catch (RuntimeException ex) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug("clearTalentStats: failed to update NBT", ex);
        }
    }

    public static void rollTalentStatsIfTechniqueChanged(ServerPlayer player, double currentCt1, double currentCt2,
                                                         RandomSource random) {
        if (player == null || random == null) return;
        // With no technique on either slot nothing is rolled and the last-seen pair stays as it
        // was.
        if (Double.compare(currentCt1, 0.0) == 0 && Double.compare(currentCt2, 0.0) == 0) return;

        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            // The flag forces a first roll even when the stored last values happen to equal the
            // current pair.
            boolean initialized = addon.m_128441_(TALENT_STATS_LAST_CT_INIT_KEY)
                    && addon.m_128471_(TALENT_STATS_LAST_CT_INIT_KEY);
            double lastCt1 = addon.m_128459_(TALENT_STATS_LAST_CT1_KEY);
            double lastCt2 = addon.m_128459_(TALENT_STATS_LAST_CT2_KEY);

            boolean techniqueChanged = !initialized
                    || Math.abs(lastCt1 - currentCt1) > EPS
                    || Math.abs(lastCt2 - currentCt2) > EPS;
            if (!techniqueChanged) return;

            // A technique value of 5.0 in either slot skips the pool roll and fixes the pool at
            // 400.
            boolean isOkkotsu = Double.compare(currentCt1, 5.0) == 0
                    || Double.compare(currentCt2, 5.0) == 0;

            int poolToUse;
            if (isOkkotsu) {
                poolToUse = 400;
            } else if (random.m_188499_()) {
                // High roll: 201-400
                poolToUse = 201 + random.m_188503_(200);
            } else {
                // Low roll: 100-200
                poolToUse = 100 + random.m_188503_(101);
            }

            boolean highEfficiencyRoll = random.m_188499_();
            // High branch gives 10 steps, 1.1 to 2.0; low gives 6 steps, 0.5 to 1.0.
            int efficiencyStepCount = highEfficiencyRoll ? 10 : 6;
            int efficiencyStep = random.m_188503_(efficiencyStepCount);
            double efficiencyToUse = highEfficiencyRoll
                    ? 1.1 + (efficiencyStep * 0.1)
                    : 0.5 + (efficiencyStep * 0.1);
            // Rounds away floating error: step 3 on the low branch is 0.5 + 0.30000000000000004 =
            // 0.8000000000000002, stored as 0.8.
            efficiencyToUse = Math.round(efficiencyToUse * 10.0) / 10.0;

            boolean highBfRateRoll = random.m_188499_();
            // High branch yields 998 or 999; low branch yields 992 to 997.
            int bfRateToUse = highBfRateRoll
                    ? 998 + random.m_188503_(2)
                    : 992 + random.m_188503_(6);

            // Stats and the new last-seen pair are written together, so a later call with the same
            // pair returns early at the EPS check.
            addon.m_128405_(CE_POOL_KEY, poolToUse);
            addon.m_128347_(CE_EFFICIENCY_KEY, efficiencyToUse);
            addon.m_128405_(BF_RATE_KEY, bfRateToUse);
            addon.m_128379_(TALENT_STATS_LAST_CT_INIT_KEY, true);
            addon.m_128347_(TALENT_STATS_LAST_CT1_KEY, currentCt1);
            addon.m_128347_(TALENT_STATS_LAST_CT2_KEY, currentCt2);
            player.getPersistentData().m_128365_(TAG, addon);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug("rollTalentStatsIfTechniqueChanged: failed to write talent stats", t);
        }
    }

    public static void rollCeTraitsOnCharacterSelected(ServerPlayer player, RandomSource random) {
        if (player == null || random == null) return;
        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            double curseTechnique1 = 0.0;
            double curseTechnique2 = 0.0;
            // Any failure reading the capability falls back to 0.0 for both slots, which yields
            // CE_TRAIT_NONE below.
            try {
                JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                curseTechnique1 = vars.PlayerCurseTechnique;
                curseTechnique2 = vars.PlayerCurseTechnique2;
            } catch (Throwable ignored) {
                curseTechnique1 = 0.0;
                curseTechnique2 = 0.0;
            }

            // Kashimo is tested before Hakari, so a player matching 7.0 and 29.0 across the two
            // slots gets the electric trait.
            boolean isKashimo = Double.compare(curseTechnique1, 7.0) == 0
                    || Double.compare(curseTechnique2, 7.0) == 0;
            boolean isHakari = Double.compare(curseTechnique1, 29.0) == 0
                    || Double.compare(curseTechnique2, 29.0) == 0;

            int traitToUse = CE_TRAIT_NONE;
            if (isKashimo) {
                // Kashimo always gets the electric trait.
                traitToUse = CE_TRAIT_ELECTRIC;
            } else if (isHakari) {
                // Hakari always gets the rough trait.
                traitToUse = CE_TRAIT_ROUGH;
            }

            // Overwrites any earlier trait on every call, including writing CE_TRAIT_NONE.
            addon.m_128405_(CE_TRAITS_KEY, traitToUse);
            player.getPersistentData().m_128365_(TAG, addon);
            awardCeTraitAdvancements(player, traitToUse);
        } catch (Throwable ignored) {}
    }

    /**
     * CE_TRAIT_NONE awards nothing; each real trait awards the shared ce_traits advancement and
     * then its own.
     */
    private static void awardCeTraitAdvancements(ServerPlayer player, int traitValue) {
        if (player == null || player.m_20194_() == null) return;
        try {
            if (traitValue == CE_TRAIT_ROUGH) {
                awardAddonAdvancementIfMissing(player, "ce_traits", "ce_traits");
                awardAddonAdvancementIfMissing(player, "ce_traits_rough", "ce_traits_rough");
            } else if (traitValue == CE_TRAIT_ELECTRIC) {
                awardAddonAdvancementIfMissing(player, "ce_traits", "ce_traits");
                awardAddonAdvancementIfMissing(player, "ce_traits_electric", "ce_traits_electric");
            }
        } catch (Throwable ignored) {}
    }

    private static void awardAddonAdvancementIfMissing(ServerPlayer player, String path, String criterion) {
        try {
            // Returns early when player.m_20194_() yields null, since the advancement lookup goes
            // through it.
            if (player == null || player.m_20194_() == null) return;
            // Looks up dordalin:<path>. An advancement that does not exist is skipped
            // silently.
            Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath(TAG, path));
            if (adv == null) return;
            AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            // Skips players whose progress already reports done, so repeated trait rolls do not
            // re-award.
            if (progress.m_8193_()) return;
            // The criterion name passed in equals the advancement path, so each advancement is
            // expected to define a criterion with that same name.
            player.m_8960_().m_135988_(adv, criterion);
        } catch (Throwable ignored) {}
    }

    /* ---------------------------
       Internal NBT helpers
       --------------------------- */

    private static CompoundTag getOrCreateAddonTag(Player player) {
        CompoundTag root = player.getPersistentData();
        // Getters call this too, so even a read can add an empty addon tag to persistent data.
        if (!root.m_128441_(TAG)) {
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    private static int getInt(Player player, String key) {
        return getInt(player, key, 0);
    }
    private static int getInt(Player player, String key, int def) {
        if (player == null) return def;
        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            // Guarded by a check against Tag.TAG_INT, so a key stored as a double or other type
            // reads as def instead of being converted.
            if (!addon.m_128425_(key, Tag.TAG_INT)) return def;
            return addon.m_128451_(key);
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static void setInt(Player player, String key, int value) {
        if (player == null) return;
        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            addon.m_128405_(key, value);
            // Puts the addon tag back under TAG after the write so the root always holds the tag
            // just modified.
            player.getPersistentData().m_128365_(TAG, addon);
        } catch (RuntimeException ex) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug("setInt: failed to write NBT for key " + key, ex);
        }
    }

    private static double getDouble(Player player, String key) {
        if (player == null) return 0.0;
        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            // No type check here, unlike getInt; the value comes straight from the addon tag.
            return addon.m_128459_(key);
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    private static void setDouble(Player player, String key, double value) {
        if (player == null) return;
        try {
            CompoundTag addon = getOrCreateAddonTag(player);
            addon.m_128347_(key, value);
            // Same write-back under TAG as setInt.
            player.getPersistentData().m_128365_(TAG, addon);
        } catch (RuntimeException ex) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug("setDouble: failed to write NBT for key " + key, ex);
        }
    }
}
