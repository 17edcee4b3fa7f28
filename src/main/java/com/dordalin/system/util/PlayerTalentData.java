/*
 * Stores and rolls a player's talent stats (CE pool, CE efficiency, Black Flash rate) and CE trait
 * in the addon's "dordalin" persistent-data compound. Stats are rerolled only when the player's
 * technique pair differs from the snapshot kept under the talentStatsLastCt keys. clearTalentStats
 * deletes both the stats and that snapshot, so the next roll with a non-zero technique fires. The
 * CE trait is set from the technique pair on character selection and may grant addon advancements.
 * Each writer gets the compound from PlayerPersistentData.getOrCreateAddonTag, edits it and puts
 * it back under "dordalin".
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * NBT operations for the talent system.
 *
 * <pre>
 * {dordalin}
 *   ├── ce_pool                     (int)  — CE Pool score          [100 ~ 400]
 *   ├── ce_efficiency               (double) — CE Efficiency multiplier
 *   ├── bf_rate                     (int)  — Black Flash Rate       [992 ~ 999]
 *   ├── ce_traits                   (int)  — CE trait id           [0 none, 1 rough(Hakari), 3 electric(Kashimo)]
 *   ├── talentStatsLastCtInit       (bool) — whether last CT snapshot is initialized
 *   ├── talentStatsLastCt1           (double) — last seen PlayerCurseTechnique
 *   └── talentStatsLastCt2           (double) — last seen PlayerCurseTechnique2
 * </pre>
 */
final class PlayerTalentData {
	private static final String CE_POOL_KEY                   = "ce_pool";
	private static final String CE_EFFICIENCY_KEY              = "ce_efficiency";
	private static final String BF_RATE_KEY                    = "bf_rate";
	private static final String CE_TRAITS_KEY                  = "ce_traits";
	private static final int CE_TRAIT_NONE                     = 0;
	private static final int CE_TRAIT_ROUGH                    = 1;
	private static final int CE_TRAIT_ELECTRIC                 = 3;
	private static final String TALENT_STATS_LAST_CT_INIT_KEY = "talentStatsLastCtInit";
	private static final String TALENT_STATS_LAST_CT1_KEY     = "talentStatsLastCt1";
	private static final String TALENT_STATS_LAST_CT2_KEY     = "talentStatsLastCt2";
	/**
	 * Tolerance for comparing stored and current technique values, so tiny floating-point
	 * differences do not count as a technique change.
	 */
	private static final double EPS                            = 1.0E-6;
	
	private PlayerTalentData() {}
	
	static int getCePool(Player player) {
		return PlayerPersistentData.getInt(player, CE_POOL_KEY);
	}
	
	static void setCePool(Player player, int value) {
		PlayerPersistentData.setInt(player, CE_POOL_KEY, value);
	}
	
	static double getCeEfficiency(Player player) {
		return PlayerPersistentData.getDouble(player, CE_EFFICIENCY_KEY, 1.0);
	}
	
	static void setCeEfficiency(Player player, double value) {
		PlayerPersistentData.setDouble(player, CE_EFFICIENCY_KEY, value);
	}
	
	static int getBfRate(Player player) {
		return PlayerPersistentData.getInt(player, BF_RATE_KEY);
	}
	
	static void setBfRate(Player player, int value) {
		PlayerPersistentData.setInt(player, BF_RATE_KEY, value);
	}
	
    static boolean hasCeTraitRough(Player player) {
        // A missing trait reads as 0 (CE_TRAIT_NONE), so both trait checks are false for a player
        // who was never assigned a trait.
        return PlayerPersistentData.getInt(player, CE_TRAITS_KEY, 0) == CE_TRAIT_ROUGH;
    }

    static boolean hasCeTraitElectric(Player player) {
        return PlayerPersistentData.getInt(player, CE_TRAITS_KEY, 0) == CE_TRAIT_ELECTRIC;
    }

    /**
     * Clear persisted talent stats.
     */
    static void clearTalentStats(Player player) {
        if (player == null) return;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            // Remove known talent-stat keys
            tag.m_128473_(CE_POOL_KEY);
            tag.m_128473_(CE_EFFICIENCY_KEY);
            tag.m_128473_(BF_RATE_KEY);
            tag.m_128473_(CE_TRAITS_KEY);
            tag.m_128473_(TALENT_STATS_LAST_CT_INIT_KEY);
            tag.m_128473_(TALENT_STATS_LAST_CT1_KEY);
            tag.m_128473_(TALENT_STATS_LAST_CT2_KEY);
            // Write back the cleared tag
            player.getPersistentData().m_128365_("dordalin", tag);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("clearTalentStats: failed to update NBT", e);
            }
        }
    }

    
    static void rollTalentStatsIfTechniqueChanged(
        ServerPlayer player,
        double currentCt1,
        double currentCt2,
        RandomSource random
    ) {
        if (player == null || random == null) return;

        // No/None technique resets or missing values must not mark talent stats as "initialized".
        if (Double.compare(currentCt1, 0.0D) == 0 && Double.compare(currentCt2, 0.0D) == 0) {
            return;
        }

        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            // init needs the flag key to be present and true; missing snapshot values read back as
            // 0.0 below, but a missing flag forces a roll anyway.
            boolean init = tag.m_128441_(TALENT_STATS_LAST_CT_INIT_KEY)
                    && tag.m_128471_(TALENT_STATS_LAST_CT_INIT_KEY);
            double last1 = tag.m_128459_(TALENT_STATS_LAST_CT1_KEY);
            double last2 = tag.m_128459_(TALENT_STATS_LAST_CT2_KEY);

            // For example, a stored pair (5.0, 0.0) and a current pair (5.0, 0.0) leave changed
            // false and the stats untouched. Switching to (7.0, 0.0) differs by 2.0 > EPS and
            // triggers a full reroll.
            boolean changed = !init
                || Math.abs(last1 - currentCt1) > EPS
                || Math.abs(last2 - currentCt2) > EPS;
            if (!changed) return;

            // Technique 5 in either slot counts. This branch makes no random draws for the pool,
            // while the other path makes two, so the later efficiency and BF draws come at a
            // different point in the random sequence.
            boolean isOkkotsu = Double.compare(currentCt1, 5.0D) == 0
                || Double.compare(currentCt2, 5.0D) == 0;

            int cePool;
            if (isOkkotsu) {
                // Special-case: technique 5 always gets the best CE Pool
                cePool = 400;
            } else {
                boolean highNibble = random.m_188499_(); // 50% top tier, 50% bottom tier
                if (highNibble) {
                    cePool = 201 + random.m_188503_(200); // 201~400
                } else {
                    cePool = 100 + random.m_188503_(101); // 100~200
                }
            }

            boolean highEff = random.m_188499_(); // 50% top tier, 50% bottom tier
            // The high tier has 10 steps and the low tier 6, which give the 1.1~2.0 and 0.5~1.0
            // ranges noted below in steps of 0.1.
            int effSteps = highEff ? 10 : 6;
            int effStep = random.m_188503_(effSteps);
            double ceEfficiency = highEff
                ? (1.1D + effStep * 0.1D)         // 1.1~2.0
                : (0.5D + effStep * 0.1D);        // 0.5~1.0
            // Rounding to one decimal removes floating-point error from the step sum: a high-tier
            // step of 3 can give a value such as 1.4000000000000001, which is stored as 1.4.
            ceEfficiency = Math.round(ceEfficiency * 10.0D) / 10.0D;

            // 50% split between BF tiers
            // - High path: 998~999
            // - Low path: 992~997
            boolean highBf = random.m_188499_();
            int bfRate = highBf
                ? (998 + random.m_188503_(2))      // 998~999
                : (992 + random.m_188503_(6));     // 992~997

            // Nothing is written before this point, so a throw during the rolls leaves the
            // previous stats and snapshot as they were.
            tag.m_128405_(CE_POOL_KEY, cePool);
            tag.m_128347_(CE_EFFICIENCY_KEY, ceEfficiency);
            tag.m_128405_(BF_RATE_KEY, bfRate);
            tag.m_128379_(TALENT_STATS_LAST_CT_INIT_KEY, true);
            tag.m_128347_(TALENT_STATS_LAST_CT1_KEY, currentCt1);
            tag.m_128347_(TALENT_STATS_LAST_CT2_KEY, currentCt2);
            player.getPersistentData().m_128365_("dordalin", tag);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("rollTalentStatsIfTechniqueChanged: failed to write talent stats", t);
            }
        }
    }

    static void rollCeTraitsOnCharacterSelected(ServerPlayer player, RandomSource random) {
        if (player == null || random == null) return;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);

            // Both technique values stay 0.0 if reading the capability throws, and that pair leads
            // to CE_TRAIT_NONE.
            double ct1 = 0.0D;
            double ct2 = 0.0D;
            try {
                // When the capability is absent, a freshly constructed PlayerVariables supplies
                // the values instead of null.
                JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
                ).orElse(new JujutsucraftModVariables.PlayerVariables());
                ct1 = vars.PlayerCurseTechnique;
                ct2 = vars.PlayerCurseTechnique2;
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug(
                        "rollCeTraitsOnCharacterSelected: failed to read host variables",
                        t
                    );
                }
            }

            boolean isKashimo = Double.compare(ct1, 7.0D) == 0
                || Double.compare(ct2, 7.0D) == 0;
            boolean isHakari = Double.compare(ct1, 29.0D) == 0
                || Double.compare(ct2, 29.0D) == 0;
            // Kashimo (technique 7) is checked first, so a pair holding both 7 and 29 gets the
            // electric trait. Any other pair stores CE_TRAIT_NONE, overwriting an earlier trait.
            int ceTrait = CE_TRAIT_NONE;
            if (isKashimo) {
                ceTrait = CE_TRAIT_ELECTRIC;
            } else if (isHakari) {
                ceTrait = CE_TRAIT_ROUGH;
            }
            tag.m_128405_(CE_TRAITS_KEY, ceTrait);
            player.getPersistentData().m_128365_("dordalin", tag);
            // Grant both the parent "ce_traits" advancement and the specific child per trait.
            if (ceTrait == CE_TRAIT_ROUGH) {
                // The parent advancement is awarded before the child.
                // awardAddonAdvancementIfMissing skips any advancement that the server lacks or
                // that is already done.
                awardAddonAdvancementIfMissing(player, "ce_traits", "ce_traits");
                awardAddonAdvancementIfMissing(player, "ce_traits_rough", "ce_traits_rough");
            } else if (ceTrait == CE_TRAIT_ELECTRIC) {
                awardAddonAdvancementIfMissing(player, "ce_traits", "ce_traits");
                awardAddonAdvancementIfMissing(player, "ce_traits_electric", "ce_traits_electric");
            }
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("rollCeTraitsOnCharacterSelected: failed", t);
            }
        }
    }

    /**
     * Looks up the advancement dordalin:<path> on the player's server and awards the named
     * criterion unless the server, the advancement or an argument is missing or the advancement is
     * already complete. Both callers pass the same string for path and criterion. Failures are
     * caught and logged only when debug logging is enabled.
     */
    private static void awardAddonAdvancementIfMissing(ServerPlayer player, String path, String criteria) {
        try {
            if (player == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            if (path == null || criteria == null) return;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dordalin", path);
            if (id == null) return;
            Advancement adv = server.m_129889_().m_136041_(id);
            if (adv == null) return;
            AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) return; // already done
            player.m_8960_().m_135988_(adv, criteria);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("awardAddonAdvancementIfMissing failed", t);
            }
        }
    }
}
