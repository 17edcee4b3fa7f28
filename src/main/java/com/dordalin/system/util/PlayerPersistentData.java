/*
 * Reads and writes per-player addon state kept in a compound stored under TAG inside the player's
 * persistent data, and also reads a host flag and host capability values. The typed helpers at the
 * bottom wrap each access in a try block and fall back to a default (false, 0, 0.0, "" or a
 * caller-given value) when it throws, and most feature getters and setters route through them.
 * Many CE, talent, Sukuna finger, death painting and revive calls are thin delegates to sibling
 * data classes in this package. Some writes, such as domain use, RCT heal and auto RCT, are
 * mirrored into the DordaLinVariables capability and pushed out with syncPlayerVariables.
 * Domain-use changes on a server player also check advancement thresholds and award every
 * remaining criterion once a threshold is met.
 */
package com.dordalin.system.util;

import com.dordalin.entity.capability.DordaLinVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class PlayerPersistentData {
    private PlayerPersistentData() {}

    /**
     * Key of the sub-compound that getOrCreateAddonTag creates and returns; it has package
     * visibility, so other classes in this package can reach it.
     */
    static final String TAG = "dordalin";

    // Host Cursed Spirit flag (stored on player persistent data).
    public static boolean isCursedSpirit(Player player) {
        // A null player reads as "not a cursed spirit" without touching any data.
        if (player == null) return false;
        try {
            // The flag lives in the root persistent data beside TAG, not inside the addon
            // compound, and setCursedSpirit writes the same location.
            return player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable t) {
            // Boolean.TRUE.equals treats a null config value as off, so failures are logged only
            // when debug logging is explicitly enabled.
            if (Boolean.TRUE.equals(com.dordalin.system.config.DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("isCursedSpirit: failed to read host flag", t);
            }
            return false;
        }
    }

    /**
     * Compatibility check for Choso.
     * Returns true if the host player's technique ID is 10.
     */
    public static boolean isPlayerChoso(Player player) {
        if (player == null) return false;
        try {
            // If the capability is absent, a freshly constructed PlayerVariables is used, so a
            // missing capability yields that object's default technique value instead of throwing.
            JujutsucraftModVariables.PlayerVariables hostVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Exact comparison: a technique value of 10.0 matches, while 10.5 or 9.999 does not.
            return Double.compare(hostVars.PlayerCurseTechnique, 10.0) == 0;
        } catch (Throwable t) {
            if (Boolean.TRUE.equals(com.dordalin.system.config.DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("isPlayerChoso: failed to read host vars", t);
            }
            return false;
        }
    }

    /**
     * Compatibility check for Itadori.
     * Returns true if the host player's technique ID is 21.
     */
    public static boolean isPlayerItadori(Player player) {
        if (player == null) return false;
        try {
            JujutsucraftModVariables.PlayerVariables hostVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Same exact-match test as isPlayerChoso, with 21.0 as the target value.
            return Double.compare(hostVars.PlayerCurseTechnique, 21.0) == 0;
        } catch (Throwable t) {
            if (Boolean.TRUE.equals(com.dordalin.system.config.DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("isPlayerItadori: failed to read host vars", t);
            }
            return false;
        }
    }

    /**
     * Writes the root-level flag read by isCursedSpirit; a null player is a no-op, and write
     * failures are logged only in debug mode.
     */
    public static void setCursedSpirit(Player player, boolean value) {
        if (player == null) return;
        try {
            player.getPersistentData().m_128379_("CursedSpirit", value);
        } catch (Throwable t) {
            if (Boolean.TRUE.equals(com.dordalin.system.config.DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("setCursedSpirit: failed to write host flag", t);
            }
        }
    }

    // =========================================================================
    //  CE POOL and CE EFFICIENCY
    // =========================================================================

    /** Gets current CE pool. */
    public static int getCePool(Player player) {
        // Pure delegate; no client sync here, unlike setCeEfficiency.
        return PlayerTalentData.getCePool(player);
    }

    /** Sets current CE pool. */
    public static void setCePool(Player player, int value) {
        PlayerTalentData.setCePool(player, value);
    }

    /** Gets CE efficiency. */
    public static double getCeEfficiency(Player player) {
        return PlayerTalentData.getCeEfficiency(player);
    }

    /** Sets CE efficiency and pushes sync to the client. */
    public static void setCeEfficiency(Player player, double value) {
        // The sync is sent after the store, so it follows the new value. setCePool and setBfRate
        // send nothing.
        PlayerTalentData.setCeEfficiency(player, value);
        syncCeEfficiencyToClient(player);
    }

    /** Gets BF (Black Flash) rate. */
    public static int getBfRate(Player player) {
        return PlayerTalentData.getBfRate(player);
    }

    /** Sets BF rate. */
    public static void setBfRate(Player player, int value) {
        PlayerTalentData.setBfRate(player, value);
    }

    // =========================================================================
    //  CE TRAIT (rough / electric)
    // =========================================================================

    /** True if player has "rough" CE trait. */
    public static boolean hasCeTraitRough(Player player) {
        return PlayerTalentData.hasCeTraitRough(player);
    }

    /** True if player has "electric" CE trait. */
    public static boolean hasCeTraitElectric(Player player) {
        return PlayerTalentData.hasCeTraitElectric(player);
    }

    /** Clears stored talent stats and syncs CE efficiency to the client. */
    public static void clearTalentStats(Player player) {
        // Clearing is followed by the same efficiency sync, so the client sees the cleared state.
        PlayerTalentData.clearTalentStats(player);
        syncCeEfficiencyToClient(player);
    }

    /**
     * Rolls talent stats, but only if the player's curse technique
     * (PlayerCurseTechnique/PlayerCurseTechnique2) changed since the last roll.
     */
    public static void rollTalentStatsIfTechniqueChanged(ServerPlayer player, double currentCt1, double currentCt2, RandomSource random) {
        // The sync is sent after every call, even when the delegate found the techniques unchanged
        // and rolled nothing, because the delegate reports nothing back.
        PlayerTalentData.rollTalentStatsIfTechniqueChanged(player, currentCt1, currentCt2, random);
        syncCeEfficiencyToClient(player);
    }

    /**
     * Rolls CE trait (rough/electric) when a character is selected.
     */
    public static void rollCeTraitsOnCharacterSelected(ServerPlayer player, RandomSource random) {
        // No sync follows this roll, unlike rollTalentStatsIfTechniqueChanged.
        PlayerTalentData.rollCeTraitsOnCharacterSelected(player, random);
    }

    /**
     * Used by every addon read and write here, so even a read can insert an empty compound into
     * the player's data. A null player makes getPersistentData throw a NullPointerException;
     * callers here either check for null first or catch RuntimeException and return their default.
     */
    static CompoundTag getOrCreateAddonTag(Player player) {
        CompoundTag root = player.getPersistentData();
        // The sub-compound is created only when the check fails, so existing addon data is never
        // replaced.
        if (!root.m_128441_(TAG)) root.m_128365_(TAG, new CompoundTag());
        return root.m_128469_(TAG);
    }

    // =========================================================================
    //  RCT (Reverse Cursed Technique)
    // =========================================================================

    private static final String CUMULATIVE_RCT_HEAL_KEY = "cumulativeRCTHeal";
    /**
     * Read by getAutoRCT and applyAddonTagToCapability, and written by setAutoRCT.
     */
    private static final String AUTO_RCT_KEY = "autoRCT";

    /**
     * Uses the two-argument getDouble, so a null player, a missing key or a read failure all give
     * 0.0.
     */
    public static double getCumulativeRCTHeal(Player player) {
        return getDouble(player, CUMULATIVE_RCT_HEAL_KEY);
    }

    /**
     * Brain regeneration toggle.
     * Defaults to true for existing saves that never set this key.
     */
    private static final String BRAIN_REGENERATION_TOGGLE_KEY = "brainRegeneration";

    /**
     * A null player, a missing key or a value of another tag type all read as enabled, so saves
     * that never wrote the key keep regeneration on.
     */
    public static boolean getBrainRegenerationEnabled(Player player) {
        if (player == null) return true;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // 1 = byte tag
            if (!tag.m_128425_(BRAIN_REGENERATION_TOGGLE_KEY, 1)) return true;
            return tag.m_128471_(BRAIN_REGENERATION_TOGGLE_KEY);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    public static void setBrainRegenerationEnabled(Player player, boolean value) {
        setBoolean(player, BRAIN_REGENERATION_TOGGLE_KEY, value);
    }

    /**
     * Sets cumulativeRCTHeal and syncs to capability.
     */
    public static void syncAndSetCumulativeRCTHeal(Player player, double value) {
        // NBT is written first, then the capability receives the same passed value and is synced.
        setDouble(player, CUMULATIVE_RCT_HEAL_KEY, value);
        syncCapabilityToClient(player, value);
    }

    /**
     * Adds delta to cumulativeRCTHeal (or subtracts if negative).
     */
    public static void addCumulativeRCTHeal(Player player, double delta) {
        // Only NBT changes here; the capability's cumulativeRCTHeal is not touched by this method.
        // Deltas smaller than EPS are dropped by addDouble.
        addDouble(player, CUMULATIVE_RCT_HEAL_KEY, delta);
    }

    // =========================================================================
    //  CURSE ENERGY COLOR OVERRIDE (Dynamic Curse Energy Color System)
    // =========================================================================
    private static final String CURSE_ENERGY_COLOR_OVERRIDE_KEY = "curseEnergyColorOverride";

    /** Returns the dynamic CE color override, or -1 if not set. */
    public static int getCurseEnergyColorOverride(Player player) {
        // No null check: a null player throws inside the try and is logged, giving -1.
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // 3 = int tag
            if (!tag.m_128425_(CURSE_ENERGY_COLOR_OVERRIDE_KEY, 3)) return -1;
            return tag.m_128451_(CURSE_ENERGY_COLOR_OVERRIDE_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getCurseEnergyColorOverride: failed to read NBT", e);
            return -1;
        }
    }

    /** Sets the dynamic CE color override. */
    public static void setCurseEnergyColorOverride(Player player, int value) {
        // No sync and no range check; any int, including -1, is stored as given.
        setInt(player, CURSE_ENERGY_COLOR_OVERRIDE_KEY, value);
    }

    // =========================================================================
    //  INNATE RCT TALENT
    // =========================================================================
    private static final String INNATE_RCT_TALENT_KEY = "innateRctTalent";

    /**
     * Current key; hasInnateBarrierTalent reads it first.
     */
    private static final String INNATE_BARRIER_TALENT_KEY = "innateBarrierTalent";
    /**
     * Older key, read only as a fallback and removed whenever setInnateBarrierTalent runs.
     */
    private static final String LEGACY_INNATE_BARRIER_TALENT_KEY = "innateDeTalent";

    private static final String INNATE_RCT_OUTPUT_TALENT_KEY = "innateRctOutputTalent";

    private static final String INNATE_PRODIGY_TALENT_KEY = "innateProdigyTalent";
    /**
     * Set once a technique pair has been recorded; until it reads true,
     * rollInnateTalentsIfTechniqueChanged always rolls.
     */
    private static final String INNATE_TALENT_LAST_CT_INIT_KEY = "innateTalentLastCtInit";
    /**
     * The technique values recorded at the last roll or grant, compared against the current ones
     * to detect a change.
     */
    private static final String INNATE_TALENT_LAST_CT1_KEY = "innateTalentLastCt1";
    private static final String INNATE_TALENT_LAST_CT2_KEY = "innateTalentLastCt2";

    /**
     * Tolerance for the technique-change comparison and the minimum delta that addDouble will
     * store.
     */
    private static final double EPS = 1e-6;

    /**
     * Checks run in order: cursed spirit, then a -1 technique, then the stored flag. Only the
     * first two can force false without reading NBT.
     */
    public static boolean hasInnateRctTalent(Player player) {
        // Cursed spirits cannot have RCT.
        if (isCursedSpirit(player)) return false;

        // No innate RCT with technique -1 (checked via the host capability).
        try {
            var hostVars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).orElse(new JujutsucraftModVariables.PlayerVariables());

            // The second technique counts only when SecondTechnique is set. For example,
            // PlayerCurseTechnique 5 with SecondTechnique false and PlayerCurseTechnique2 -1
            // passes this check.
            if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0 ||
                    (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
                return false;
            }
        } catch (Throwable t) {
            // Ignore
        }

        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // A missing key, or a key of another tag type, reads as having the talent.
            if (!tag.m_128425_(INNATE_RCT_TALENT_KEY, 1)) return true;
            return tag.m_128471_(INNATE_RCT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Unlike the two RCT talent checks, cursed spirits are not excluded here; only the -1
     * technique rule applies.
     */
    public static boolean hasInnateBarrierTalent(Player player) {
        // No innate barrier talent with technique -1 (checked via the host capability).
        try {
            var hostVars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).orElse(new JujutsucraftModVariables.PlayerVariables());

            if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0 ||
                    (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
                return false;
            }
        } catch (Throwable t) {}

        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // The current key wins when it holds a byte value; the legacy key is consulted only
            // when it does not.
            if (tag.m_128425_(INNATE_BARRIER_TALENT_KEY, 1)) return tag.m_128471_(INNATE_BARRIER_TALENT_KEY);
            // Fall back to the legacy NBT key
            if (tag.m_128425_(LEGACY_INNATE_BARRIER_TALENT_KEY, 1)) return tag.m_128471_(LEGACY_INNATE_BARRIER_TALENT_KEY);
            // Neither key present gives true, matching the other innate talents.
            return true;
        } catch (RuntimeException e) {
            return true;
        }
    }

    // =========================================================================
    //  INNATE RCT OUTPUT TALENT
    // =========================================================================

    public static boolean hasInnateRctOutputTalent(Player player) {
        // Defensive check using Capability
        if (isCursedSpirit(player)) return false;
        // Same -1 technique rule as hasInnateRctTalent; a capability failure is swallowed, and the
        // NBT flag then decides.
        try {
            var hostVars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).orElse(new JujutsucraftModVariables.PlayerVariables());

            if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0 ||
                    (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
                return false;
            }
        } catch (Throwable t) {}

        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // A missing key means the talent is present.
            if (!tag.m_128425_(INNATE_RCT_OUTPUT_TALENT_KEY, 1)) return true;
            return tag.m_128471_(INNATE_RCT_OUTPUT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Plain write with no sync; a null player ends in the logged catch inside setBoolean.
     */
    public static void setInnateRctTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_TALENT_KEY, value);
    }

    /**
     * The null guard is needed because the legacy-key cleanup below calls getOrCreateAddonTag
     * directly.
     */
    public static void setInnateBarrierTalent(Player player, boolean value) {
        if (player == null) return;
        setBoolean(player, INNATE_BARRIER_TALENT_KEY, value);
        // Remove the legacy key
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // Once the new key is written, the legacy key is dropped so the fallback in
            // hasInnateBarrierTalent cannot return an older value.
            if (tag.m_128441_(LEGACY_INNATE_BARRIER_TALENT_KEY)) {
                tag.m_128473_(LEGACY_INNATE_BARRIER_TALENT_KEY);
                // Stores the edited compound back under TAG, the same write-back that setBoolean
                // performs.
                player.getPersistentData().m_128365_(TAG, tag);
            }
        } catch (RuntimeException ignored) {}
    }

    public static void setInnateRctOutputTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_OUTPUT_TALENT_KEY, value);
    }

    // =========================================================================
    //  INNATE PRODIGY TALENT (5% chance)
    // =========================================================================

    public static boolean hasInnateProdigyTalent(Player player) {
        // Cursed spirits never have it
        if (isCursedSpirit(player)) return false;
        // Unlike the other innate talents, an unset key reads as false through getBoolean. Both
        // advancement thresholds depend on this result.
        return getBoolean(player, INNATE_PRODIGY_TALENT_KEY);
    }

    /**
     * No sync; this changes the thresholds used the next time domain use is updated.
     */
    public static void setInnateProdigyTalent(Player player, boolean value) {
        setBoolean(player, INNATE_PRODIGY_TALENT_KEY, value);
    }

    // =========================================================================
    //  SUKUNA FINGER STAT BOOSTS
    // =========================================================================

    public static int getSukunaFingerCeMaxBonus(Player player) {
        // Sukuna finger CE bonus storage is handled entirely by PlayerSukunaFingerData; these two
        // methods only forward.
        return PlayerSukunaFingerData.getSukunaFingerCeMaxBonus(player);
    }

    public static void addSukunaFingerCeMaxBonus(Player player, int delta) {
        PlayerSukunaFingerData.addSukunaFingerCeMaxBonus(player, delta);
    }

    // =========================================================================
    //  DEATH PAINTINGS STAT BOOSTS
    // =========================================================================


    public static int getDeathPaintingsCeMaxBonus(Player player) {
        // Death painting CE bonus and consumed-count storage are handled by
        // PlayerDeathPaintingData; the methods in these two sections only forward.
        return PlayerDeathPaintingData.getDeathPaintingsCeMaxBonus(player);
    }

    public static void addDeathPaintingsCeMaxBonus(Player player, int delta) {
        PlayerDeathPaintingData.addDeathPaintingsCeMaxBonus(player, delta);
    }

    // =========================================================================
    //  DEATH PAINTINGS CONSUMED (INCREMENTAL BUFF TRACKER)
    // =========================================================================

    public static int getDeathPaintingsConsumed(Player player) {
        return PlayerDeathPaintingData.getDeathPaintingsConsumed(player);
    }

    public static void addDeathPaintingsConsumed(Player player, int delta) {
        PlayerDeathPaintingData.addDeathPaintingsConsumed(player, delta);
    }

    // =========================================================================
    //  GENERIC HELPERS
    // =========================================================================

    static int getInt(Player player, String key, int defaultValue) {
        // Unlike the public two-argument getInt, this overload checks the tag type (3 = int tag),
        // so a missing or wrongly typed key returns defaultValue.
        if (player == null) return defaultValue;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(key, 3)) return defaultValue;
            return tag.m_128451_(key);
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns defaultValue for a null player, a failure, or a key that is missing or not stored as
     * a double; getCurtainRadius relies on this for its 44.0 default.
     */
    static double getDouble(Player player, String key, double defaultValue) {
        if (player == null) return defaultValue;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // 6 = double tag
            if (!tag.m_128425_(key, 6)) return defaultValue;
            return tag.m_128459_(key);
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /** Grants the enabled innate talents plus the prodigy talent and records the current techniques. */
    public static void ensureInnateTalentsForHiguruma(ServerPlayer player, boolean enableRct, boolean enableBarrier, boolean enableRctOutput, double currentCt1, double currentCt2) {
        // Grants instead of rolling: each enabled talent is forced to true, and false flags leave
        // the stored value as it was.
        if (player == null) return;
        try {
            if (enableRct) setInnateRctTalent(player, true);
            if (enableBarrier) setInnateBarrierTalent(player, true);
            if (enableRctOutput) setInnateRctOutputTalent(player, true);

            // Prodigy is always granted here, which lowers the open barrier mastery threshold to
            // 10 and the selective sure-hit threshold to 5.
            setInnateProdigyTalent(player, true);

            // Records the current techniques as already rolled, so a later
            // rollInnateTalentsIfTechniqueChanged with the same pair returns early and does not
            // overwrite these grants.
            setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
            setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
            setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Rolls the enabled innate talents if the techniques changed since the last roll.
     */
    public static void rollInnateTalentsIfTechniqueChanged(
            ServerPlayer player,
            double currentCt1,
            double currentCt2,
            RandomSource random,
            boolean rollRctTalent,
            boolean rollBarrierTalent,
            boolean rollRctOutputTalent
    ) {
        // If every roll flag is false, the method returns before recording the pair, so a later
        // call with flags set still compares against the older recorded pair.
        if (player == null || random == null) return;
        if (!rollRctTalent && !rollBarrierTalent && !rollRctOutputTalent) return;

        // While this reads false, the change check is skipped and the talents are rolled on the
        // first call.
        boolean initialized = getBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY);

        if (initialized) {
            double last1 = getDouble(player, INNATE_TALENT_LAST_CT1_KEY);
            double last2 = getDouble(player, INNATE_TALENT_LAST_CT2_KEY);

            // Both techniques must match within EPS to skip. For example, recorded 5.0/0.0 against
            // current 5.0/0.0 returns; current 6.0/0.0 falls through and rerolls.
            if (Math.abs(currentCt1 - last1) < EPS && Math.abs(currentCt2 - last2) < EPS) {
                return;
            }
        }

        // The new pair is stored before rolling, so the next call with the same techniques skips
        // even if a later write fails.
        setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
        setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
        setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);

        if (rollRctTalent) {
            // Each enabled talent gets its own independent boolean draw; disabled talents keep
            // their stored value.
            setInnateRctTalent(player, random.m_188499_());
        }
        if (rollBarrierTalent) {
            setInnateBarrierTalent(player, random.m_188499_());
        }
        if (rollRctOutputTalent) {
            setInnateRctOutputTalent(player, random.m_188499_());
        }

        // Prodigy is rerolled on every reroll, whatever the three flags are, and is granted when
        // the draw falls below 0.05 (one chance in twenty).
        boolean isProdigy = random.m_188500_() < 0.05;
        setInnateProdigyTalent(player, isProdigy);
    }

    // =========================================================================
    //  CONVENIENCE: Specific getters/setters
    // =========================================================================

    private static final String DOMAIN_USED_KEY = "domainUsed";
    private static final String SIMPLE_DOMAIN_USED_KEY = "simpleDomainUsed";
    private static final String BF_LANDED_KEY = "bf_landed";

    /**
     * No type check: a missing key reads through the library getter, and a failure (for example, a
     * null player) gives 0.
     */
    public static int getDomainUsed(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128451_(DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    private static final String CURTAIN_RADIUS_KEY = "curtainRadius";

    public static double getCurtainRadius(Player player) {
        // Default is 44.0 if never set
        return getDouble(player, CURTAIN_RADIUS_KEY, 44.0);
    }

    public static void setCurtainRadius(Player player, double value) {
        setDouble(player, CURTAIN_RADIUS_KEY, value);
    }

    /**
     * Same read pattern as getDomainUsed; there is no capability mirror for this counter.
     */
    public static int getSimpleDomainUsed(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128451_(SIMPLE_DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getSimpleDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * Uses the two-argument getInt, so failures give 0 with no type check.
     */
    public static int getBfLanded(Player player) {
        return getInt(player, BF_LANDED_KEY);
    }

    /**
     * Simple-domain and Black Flash counters are stored in NBT only; none of these setters or
     * adders syncs a capability.
     */
    public static void setSimpleDomainUsed(Player player, int value) {
        setInt(player, SIMPLE_DOMAIN_USED_KEY, value);
    }

    public static void addSimpleDomainUsed(Player player, int delta) {
        addInt(player, SIMPLE_DOMAIN_USED_KEY, delta);
    }

    public static void setBfLanded(Player player, int value) {
        setInt(player, BF_LANDED_KEY, value);
    }

    public static void addBfLanded(Player player, int delta) {
        addInt(player, BF_LANDED_KEY, delta);
    }

    /**
     * Sets domainUsed and syncs to capability.
     */
    public static void syncAndSetDomainUsed(Player player, int value) {
        // Order: NBT, then the capability mirror, then advancements. A failed NBT write is only
        // logged, so the capability still receives the value.
        setInt(player, DOMAIN_USED_KEY, value);
        // Sync to capability for client-side usage
        syncDomainUsedToCapability(player, value);

        // --- ADVANCEMENT AWARD LOGIC (synced value) ---
        try {
            // Advancement work needs the server, so non-server players stop after the sync.
            if (!(player instanceof ServerPlayer sp)) return;
            if (sp.m_20194_() == null) return;

            // A missing advancement definition ends the method quietly instead of throwing.
            net.minecraft.advancements.Advancement adv = sp.m_20194_().m_129889_().m_136041_(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain")
            );
            if (adv == null) return;

            net.minecraft.advancements.AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
            // The selective sure-hit check is nested under this test, so once mastery is complete
            // it is no longer attempted from here.
            if (!progress.m_8193_()) {
                int threshold = getOpenBarrierMasteryThreshold(sp);
                // For example, a prodigy player with value 10 meets threshold 10; a non-prodigy
                // player needs 100.
                if (value >= threshold) {
                    // Every remaining criterion is awarded, which completes the advancement in one
                    // step.
                    for (String criteria : progress.m_8219_()) {
                        sp.m_8960_().m_135988_(adv, criteria);
                    }
                }
                // Also check for de_selective_surehit from this sync
                tryAwardSelectiveSureHitAdvancement(sp, value);
            }
        } catch (Throwable t) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncAndSetDomainUsed: awarding advancement failed", t);
        }
    }

    /**
     * Adds delta to domainUsed and syncs to capability.
     */
    public static void addDomainUsed(Player player, int delta) {
        // After the add, the value is read back, so the capability and the threshold checks use
        // what NBT now holds rather than a computed sum.
        addInt(player, DOMAIN_USED_KEY, delta);
        // Sync to capability for client-side usage
        int newValue = getDomainUsed(player);
        syncDomainUsedToCapability(player, newValue);

        // --- ADVANCEMENT AWARD LOGIC ---
        try {
            if (!(player instanceof ServerPlayer sp)) return;
            if (sp.m_20194_() == null) return;

            net.minecraft.advancements.Advancement adv = sp.m_20194_().m_129889_().m_136041_(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain")
            );
            if (adv == null) return;

            net.minecraft.advancements.AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
            if (!progress.m_8193_()) {
                int threshold = getOpenBarrierMasteryThreshold(sp);
                // Same logic as syncAndSetDomainUsed, applied to the re-read total: a prodigy with
                // 4 + 1 = 5 domains gets the selective award but not mastery.
                if (newValue >= threshold) {
                    for (String criteria : progress.m_8219_()) {
                        sp.m_8960_().m_135988_(adv, criteria);
                    }
                }
                // Also check for de_selective_surehit (lower threshold: 20 or 5 for Higuruma)
                tryAwardSelectiveSureHitAdvancement(sp, newValue);
            }
        } catch (Throwable t) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("addDomainUsed: awarding advancement failed", t);
        }
    }

    /**
     * Awards de_selective_surehit advancement when domainUsed reaches the threshold.
     * Threshold is 20 normally, or 5 for Higuruma (prodigy talent).
     * 
     * If the config requires it, the observation_of_the_soul advancement must be completed first.
     */
    public static void tryAwardSelectiveSureHitAdvancement(ServerPlayer sp, int domainUsed) {
        // Public entry point, also called from both domain-use updates after their mastery check.
        if (sp == null) return;
        if (sp.m_20194_() == null) return;

        try {
            int sureHitThreshold = getSelectiveSureHitThreshold(sp);
            // Below threshold, nothing is looked up. For example, 19 domains without prodigy stops
            // here, while 20 continues.
            if (domainUsed < sureHitThreshold) return;

            // If the config read throws, the host advancement prerequisite is waived.
            boolean requireHostAdv = false;
            try {
                requireHostAdv = Boolean.TRUE.equals(com.dordalin.system.config.DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.get());
            } catch (Throwable ignored) {
            }

            net.minecraft.advancements.Advancement ourAdv = sp.m_20194_().m_129889_().m_136041_(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit")
            );
            if (ourAdv == null) return;

            net.minecraft.advancements.AdvancementProgress ourProgress = sp.m_8960_().m_135996_(ourAdv);
            // An already completed advancement is left alone.
            if (ourProgress.m_8193_()) return;

            if (requireHostAdv) {
                net.minecraft.advancements.Advancement hostAdv = sp.m_20194_().m_129889_().m_136041_(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "observation_of_the_soul")
                );
                // When the prerequisite is required but its definition cannot be found, nothing is
                // awarded.
                if (hostAdv == null) return;

                net.minecraft.advancements.AdvancementProgress hostProgress = sp.m_8960_().m_135996_(hostAdv);
                if (!hostProgress.m_8193_()) return;
            }

            // Awards all remaining criteria, matching how mastery is granted.
            for (String criteria : ourProgress.m_8219_()) {
                sp.m_8960_().m_135988_(ourAdv, criteria);
            }
        } catch (Throwable t) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancement: awarding de_selective_surehit failed", t);
        }
    }

    /**
     * Returns the required domain usage to award mastery_open_barrier.
     * Normal players: 100, Higuruma: 10.
     */
    private static int getOpenBarrierMasteryThreshold(ServerPlayer player) {
        // Prodigy lowers the requirement from 100 to 10; any failure falls back to the normal 100.
        try {
            boolean isHiguruma = hasInnateProdigyTalent(player);
            return isHiguruma ? 10 : 100;
        } catch (Throwable ignored) {
            return 100;
        }
    }

    /**
     * Returns the required domain usage to auto-complete the de_selective_surehit advancement.
     * Normal players: 20, Higuruma: 5.
     */
    private static int getSelectiveSureHitThreshold(ServerPlayer player) {
        // Prodigy lowers the requirement from 20 to 5; any failure falls back to 20.
        try {
            boolean isHiguruma = hasInnateProdigyTalent(player);
            return isHiguruma ? 5 : 20;
        } catch (Throwable ignored) {
            return 20;
        }
    }

    /**
     * Updates only the capability's cumulativeRCTHeal and calls syncPlayerVariables; an absent
     * capability does nothing, and both failure points are logged at debug level.
     */
    public static void syncCapabilityToClient(Player player, double value) {
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        DordaLinVariables.PlayerVariables cap = capability;
                        cap.cumulativeRCTHeal = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException e) {
                            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncCapabilityToClient: syncPlayerVariables failed", e);
                        }
                    });
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncCapabilityToClient: capability access failed", e);
        }
    }

    public static void syncCeEfficiencyToClient(Player player) {
        // Only server players get the packet, addressed to that player alone; other player types
        // are ignored.
        if (player instanceof ServerPlayer sp) {
            try {
                com.dordalin.network.DordaLinNetworking.PACKETHANDLER.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        com.dordalin.network.CeEfficiencySyncPacket.fromPlayer(sp)
                );
            } catch (RuntimeException e) {
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncCeEfficiencyToClient: packet send failed", e);
            }
        }
    }

    /**
     * Mirrors domainUsed into the capability the same way syncCapabilityToClient mirrors the heal
     * value.
     */
    private static void syncDomainUsedToCapability(Player player, int value) {
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        DordaLinVariables.PlayerVariables cap = capability;
                        cap.domainUsed = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException e) {
                            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: syncPlayerVariables failed", e);
                        }
                    });
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: capability access failed", e);
        }
    }

    /**
     * No default handling beyond the library read: a missing key or a failure gives false.
     */
    public static boolean getAutoRCT(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128471_(AUTO_RCT_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getAutoRCT: failed to read NBT", e);
            return false;
        }
    }

    /**
     * The capability is updated only after NBT succeeds, so it never holds a value that was not
     * saved.
     */
    public static void setAutoRCT(Player player, boolean value) {
        // Write to NBT first
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(AUTO_RCT_KEY, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setAutoRCT: failed to write NBT", e);
            // Returning here skips the capability update when the NBT write fails.
            return;
        }
        // Then sync to capability for client UI
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        DordaLinVariables.PlayerVariables cap = capability;
                        cap.autoRCT = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException syncEx) {
                            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("setAutoRCT: sync failed", syncEx);
                        }
                    });
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("setAutoRCT: capability access failed", e);
        }
    }

    // =========================================================================
    //  RCT OUTPUT ENABLED
    // =========================================================================
    private static final String RCT_OUTPUT_ENABLED_KEY = "rctOutputEnabled";

    /**
     * Stored in NBT only, with no capability mirror; failures read as false.
     */
    public static boolean getRctOutputEnabled(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128471_(RCT_OUTPUT_ENABLED_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getRctOutputEnabled: failed to read NBT", e);
            return false;
        }
    }

    public static void setRctOutputEnabled(Player player, boolean value) {
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(RCT_OUTPUT_ENABLED_KEY, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setRctOutputEnabled: failed to write NBT", e);
        }
    }

    // =========================================================================
    //  SUMMON ENHANCEMENT
    // =========================================================================
    private static final String SUMMON_ENHANCEMENT_ENABLED_KEY = "summonEnhancementEnabled";

    /**
     * Same NBT-only pattern as the RCT output toggle; failures read as false.
     */
    public static boolean getSummonEnhancementEnabled(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128471_(SUMMON_ENHANCEMENT_ENABLED_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getSummonEnhancementEnabled: failed to read NBT", e);
            return false;
        }
    }

    public static void setSummonEnhancementEnabled(Player player, boolean value) {
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(SUMMON_ENHANCEMENT_ENABLED_KEY, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setSummonEnhancementEnabled: failed to write NBT", e);
        }
    }

    // =========================================================================
    //  BASE HELPERS (SET/GET INT/DOUBLE/STRING)
    // =========================================================================

    public static boolean getBoolean(Player player, String key) {
        // Base boolean read with no type check; a null player or a failure gives false.
        try {
            return getOrCreateAddonTag(player).m_128471_(key);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getBoolean: failed to read NBT", e);
            return false;
        }
    }

    /**
     * Writes the key, then puts the compound back under TAG; failures are logged as warnings and
     * not rethrown.
     */
    public static void setBoolean(Player player, String key, boolean value) {
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setBoolean: failed to write NBT", e);
        }
    }

    /**
     * No type check and no caller-supplied default; failures give 0.0.
     */
    public static double getDouble(Player player, String key) {
        try {
            return getOrCreateAddonTag(player).m_128459_(key);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getDouble: failed to read NBT", e);
            return 0.0;
        }
    }

    public static void setDouble(Player player, String key, double value) {
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128347_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setDouble: failed to write NBT", e);
        }
    }

    /**
     * Public counterpart to the typed getInt overload, without its type check; failures give 0.
     */
    public static int getInt(Player player, String key) {
        try {
            return getOrCreateAddonTag(player).m_128451_(key);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getInt: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * Used by every int counter here; the add helpers read and then write through it.
     */
    public static void setInt(Player player, String key, int value) {
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128405_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setInt: failed to write NBT", e);
        }
    }

    public static void setString(Player player, String key, String value) {
        try {
            // Null is stored as an empty string, so getString cannot tell null from "".
            if (value == null) value = "";
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128359_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.warn("setString: failed to write NBT", e);
        }
    }

    /**
     * Failures give an empty string.
     */
    public static String getString(Player player, String key) {
        try {
            return getOrCreateAddonTag(player).m_128461_(key);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("getString: failed to read NBT", e);
            return "";
        }
    }

    public static void addInt(Player player, String key, int delta) {
        // A zero delta returns without writing, so the key is not created. Otherwise a stored 3
        // with delta 2 becomes 5, and the sum wraps past Integer.MAX_VALUE under Java int
        // arithmetic.
        if (delta == 0) return;
        setInt(player, key, getInt(player, key) + delta);
    }

    public static void addDouble(Player player, String key, double delta) {
        // Deltas with magnitude below EPS are ignored, so 5e-7 leaves the value unchanged, while
        // 0.5 added to 1.0 stores 1.5.
        if (Math.abs(delta) < EPS) return;
        setDouble(player, key, getDouble(player, key) + delta);
    }

    /**
     * Applies addon NBT values (domainUsed, cumulativeRCTHeal and autoRCT)
     * to the capability.
     */
    public static void applyAddonTagToCapability(Player player,
            DordaLinVariables.PlayerVariables cap) {
        // Copies three NBT values into the given capability object without calling
        // syncPlayerVariables; the caller decides whether to sync.
        if (player == null || cap == null) return;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            cap.cumulativeRCTHeal = tag.m_128459_(CUMULATIVE_RCT_HEAL_KEY);
            cap.autoRCT = tag.m_128471_(AUTO_RCT_KEY);
            cap.domainUsed = tag.m_128451_(DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("applyAddonTagToCapability: failed to read NBT", e);
        }
    }

    /**
     * Copies the entire "dordalin" NBT tag from one player to another.
     *
     * <ol>
     *   <li>Copy NBT tag to target persistent data</li>
     *   <li>Sync key values to capability (cumulativeRCTHeal, domainUsed)</li>
     *   <li>Sync CE efficiency to client via packet</li>
     *   <li>Apply the copied NBT tag to the capability</li>
     * </ol>
     */
    public static void copyAddonTag(Player from, Player to) {
        try {
            CompoundTag rootFrom = from.getPersistentData();
            // A source without an addon compound returns early, leaving the target's existing data
            // untouched.
            if (!rootFrom.m_128441_(TAG)) return;
            CompoundTag addon = rootFrom.m_128469_(TAG).m_6426_();
            // The copy replaces the target's whole addon compound, not individual keys.
            to.getPersistentData().m_128365_(TAG, addon);

            // Keep capability values in sync with the copied tag.
            double copiedHeal = addon.m_128459_(CUMULATIVE_RCT_HEAL_KEY);
            syncCapabilityToClient(to, copiedHeal);
            int copiedDomainUsed = addon.m_128451_(DOMAIN_USED_KEY);
            syncDomainUsedToCapability(to, copiedDomainUsed);
            // CE efficiency lives outside this compound's mirror fields and is sent by packet
            // instead.
            syncCeEfficiencyToClient(to);

            // Runs after the syncs above and copies the three mirrored fields again, including
            // autoRCT, without a further sync.
            to.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> applyAddonTagToCapability(to,
                            capability));
        } catch (Exception e) {
            com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("copyAddonTag failed", e);
        }
    }

    // =========================================================================
    //  REVIVE SYSTEM
    // =========================================================================

    /**
     * Gets remaining revive lives.
     * @param player The player.
     * @param defaultValue Default value if not set.
     */
    public static int getReviveRemaining(Player player, int defaultValue) {
        // Revive counters are handled by PlayerReviveData; the methods in this section only
        // forward their arguments.
        return PlayerReviveData.getReviveRemaining(player, defaultValue);
    }

    /**
     * Sets remaining revive lives.
     * @param player The player.
     * @param value The new value.
     */
    public static void setReviveRemaining(Player player, int value) {
        PlayerReviveData.setReviveRemaining(player, value);
    }

    /**
     * Gets the revive restore rank.
     */
    public static int getReviveRestoreRank(Player player) {
        return PlayerReviveData.getReviveRestoreRank(player);
    }

    /**
     * Sets the revive restore rank.
     */
    public static void setReviveRestoreRank(Player player, int rank) {
        PlayerReviveData.setReviveRestoreRank(player, rank);
    }
}
