package com.dordalin.entity.rct;

import com.dordalin.entity.capability.DordaLinVariables;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Centralized access layer for Reverse Cursed Technique related persisted data.
 *
 * <p>RCT state is stored in two different places: the player's persistent data tag
 * and the forge capability copy used by the UI. This class bridges the two.</p>
 *
 * <p>Mutation helpers write to the persistent tag before syncing the capability copy.</p>
 */
public final class PlayerRctDataService {
    /**
     * Every key below is stored inside this sub-compound of the player's persistent data, so
     * renaming it orphans all previously saved values.
     */
    private static final String TAG = "dordalin";
    /**
     * These key strings are persisted. Renaming one loses stored values unless the old name is
     * still read, as the barrier talent key does.
     */
    private static final String CUMULATIVE_RCT_HEAL_KEY = "cumulativeRCTHeal";
    private static final String AUTO_RCT_KEY = "autoRCT";
    private static final String BRAIN_REGENERATION_TOGGLE_KEY = "brainRegeneration";
    private static final String INNATE_RCT_TALENT_KEY = "innateRctTalent";
    private static final String INNATE_BARRIER_TALENT_KEY = "innateBarrierTalent";
    // Legacy key name still read for migration support.
    private static final String LEGACY_INNATE_BARRIER_TALENT_KEY = "innateDeTalent";
    private static final String INNATE_RCT_OUTPUT_TALENT_KEY = "innateRctOutputTalent";
    private static final String INNATE_PRODIGY_TALENT_KEY = "innateProdigyTalent";
    private static final String INNATE_TALENT_LAST_CT_INIT_KEY = "innateTalentLastCtInit";
    private static final String INNATE_TALENT_LAST_CT1_KEY = "innateTalentLastCt1";
    private static final String INNATE_TALENT_LAST_CT2_KEY = "innateTalentLastCt2";

    /**
     * Shared tolerance: it drops near-zero heal deltas and decides whether the CT1/CT2 snapshot
     * counts as unchanged.
     */
    private static final double EPS = 1.0E-6D;

    private PlayerRctDataService() {
    }

    /**
     * Reads the player's cumulative RCT healing progress.
     *
     * @param player player to query; may be {@code null}
     * @return cumulative RCT progress stored on the player
     */
    public static double getCumulativeRCTHeal(Player player) {
        // Returns 0.0 for a null player, a missing key or a read failure.
        return getDouble(player, CUMULATIVE_RCT_HEAL_KEY);
    }

    /**
     * Sets cumulative RCT healing progress and mirrors it into the capability copy.
     *
     * @param player player to update
     * @param value new cumulative value
     */
    public static void syncAndSetCumulativeRCTHeal(Player player, double value) {
        // The persistent tag is written first. If the capability mirror fails afterwards, the tag
        // still holds the value.
        setDouble(player, CUMULATIVE_RCT_HEAL_KEY, value);
        syncCapabilityToClient(player, value);
    }

    /**
     * Adds to cumulative RCT healing progress.
     *
     * <p>Tiny deltas are ignored so callers can safely pass noisy per-tick values.</p>
     *
     * @param player player to update
     * @param delta amount to add
     */
    public static void addCumulativeRCTHeal(Player player, double delta) {
        // Unlike syncAndSetCumulativeRCTHeal, this updates only the persistent tag, not the
        // capability copy. Each delta below 1e-6 is dropped on its own, so a steady 5e-7 per call
        // never accumulates.
        addDouble(player, CUMULATIVE_RCT_HEAL_KEY, delta);
    }

    /**
     * Reads the player's Auto-RCT toggle state.
     *
     * @param player player to query; may be {@code null}
     * @return {@code true} when Auto-RCT is enabled
     */
    public static boolean getAutoRCT(Player player) {
        if (player == null) return false;
        try {
            // A missing key reads as false, so Auto-RCT defaults to off.
            return getOrCreateAddonTag(player).m_128471_(AUTO_RCT_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getAutoRCT: failed to read NBT", e);
            return false;
        }
    }

    /**
     * Persists the Auto-RCT toggle state.
     *
     * <p>The value is written to persistent data and synced into the capability copy
     * when available so HUD and gameplay code observe the same state.</p>
     *
     * @param player player to update; may be {@code null}
     * @param value new Auto-RCT state
     */
    public static void setAutoRCT(Player player, boolean value) {
        if (player == null) return;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(AUTO_RCT_KEY, value);
            // Putting the tag back keeps the write in place even if the returned compound were
            // detached from the root.
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setAutoRCT: failed to write NBT", e);
            return;
        }
        // The capability is only updated after the tag write succeeded. A failed tag write returns
        // above without touching it.
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                DordaLinVariables.PlayerVariables ps = cap;
                ps.autoRCT = value;
                try {
                    ps.syncPlayerVariables(player);
                } catch (RuntimeException syncEx) {
                    DordaLinConstants.LOGGER.debug("setAutoRCT: sync failed", syncEx);
                }
            });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("setAutoRCT: capability access failed", e);
        }
    }

    /**
     * Reads whether brain-damage regeneration is enabled for the player.
     *
     * @param player player to query
     * @return {@code true} if regeneration is enabled or no explicit toggle is present
     */
    public static boolean getBrainRegenerationEnabled(Player player) {
        if (player == null) return true;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // Only a stored boolean (byte) entry counts as an explicit choice. An absent key means
            // regeneration stays enabled, so only an explicit false disables it.
            if (!tag.m_128425_(BRAIN_REGENERATION_TOGGLE_KEY, 1)) return true;
            return tag.m_128471_(BRAIN_REGENERATION_TOGGLE_KEY);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Persists the brain-damage regeneration toggle.
     *
     * @param player player to update
     * @param value new toggle state
     */
    public static void setBrainRegenerationEnabled(Player player, boolean value) {
        setBoolean(player, BRAIN_REGENERATION_TOGGLE_KEY, value);
    }

    /**
     * Reads whether the player has the innate RCT talent roll enabled.
     *
     * @param player player to query
     * @return {@code true} when the RCT talent offer is active
     */
    public static boolean hasInnateRctTalent(Player player) {
        // Both exclusion checks are null-safe and return false, so they can run ahead of the null
        // check. The talent defaults to available when the key is absent or unreadable, unlike
        // prodigy, which defaults to false.
        if (isCursedSpirit(player)) return false;
        if (isMakiCharacter(player)) return false;
        if (player == null) return false;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(INNATE_RCT_TALENT_KEY, 1)) return true;
            return tag.m_128471_(INNATE_RCT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Persists the innate RCT talent offer flag.
     *
     * @param player player to update
     * @param value new flag value
     */
    public static void setInnateRctTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_TALENT_KEY, value);
    }

    /**
     * Reads whether the player has the innate barrier talent roll enabled.
     *
     * <p>Legacy key migration keeps older saves working after the rename.</p>
     *
     * @param player player to query
     * @return {@code true} when the barrier talent offer is active
     */
    public static boolean hasInnateBarrierTalent(Player player) {
        // Cursed spirits are not excluded here, unlike the RCT and RCT output talents.
        if (isMakiCharacter(player)) return false;
        if (player == null) return false;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // The new key always wins. The legacy key is consulted only when the new one is
            // absent, and the talent defaults to available when neither is present.
            if (!tag.m_128425_(INNATE_BARRIER_TALENT_KEY, 1)) {
                // Migration support for older saves that used the legacy key name.
                if (tag.m_128425_(LEGACY_INNATE_BARRIER_TALENT_KEY, 1)) return tag.m_128471_(LEGACY_INNATE_BARRIER_TALENT_KEY);
                return true;
            }
            return tag.m_128471_(INNATE_BARRIER_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Stores the innate barrier talent flag and removes the old legacy key.
     *
     * @param player player to update
     * @param value new flag value
     */
    public static void setInnateBarrierTalent(Player player, boolean value) {
        if (player == null) return;
        // The new key is written before the legacy one is removed, so a later read never falls
        // back to the stale legacy value.
        setBoolean(player, INNATE_BARRIER_TALENT_KEY, value);
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (tag.m_128441_(LEGACY_INNATE_BARRIER_TALENT_KEY)) {
                tag.m_128473_(LEGACY_INNATE_BARRIER_TALENT_KEY);
                player.getPersistentData().m_128365_(TAG, tag);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Reads whether the player has the innate RCT output talent roll enabled.
     *
     * @param player player to query
     * @return {@code true} when the talent offer is active
     */
    public static boolean hasInnateRctOutputTalent(Player player) {
        if (isCursedSpirit(player)) return false;
        if (isMakiCharacter(player)) return false;
        if (player == null) return false;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(INNATE_RCT_OUTPUT_TALENT_KEY, 1)) return true;
            return tag.m_128471_(INNATE_RCT_OUTPUT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Persists the innate RCT output talent flag.
     *
     * @param player player to update
     * @param value new flag value
     */
    public static void setInnateRctOutputTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_OUTPUT_TALENT_KEY, value);
    }

    /**
     * Reads whether the player rolled the RCT prodigy talent.
     *
     * <p>Cursed spirits are never prodigies.</p>
     *
     * @param player player to query
     * @return {@code true} when prodigy status is active
     */
    public static boolean hasInnateProdigyTalent(Player player) {
        if (isCursedSpirit(player)) return false;
        // An absent key reads as false. Prodigy is the one talent that defaults to off, and there
        // is no character-based exclusion here.
        return getBoolean(player, INNATE_PRODIGY_TALENT_KEY);
    }

    /**
     * Persists the prodigy talent flag for the player.
     *
     * @param player player to update
     * @param value new flag value
     */
    public static void setInnateProdigyTalent(Player player, boolean value) {
        setBoolean(player, INNATE_PRODIGY_TALENT_KEY, value);
    }

    /**
     * Initializes or forces innate-talent availability and prodigy state.
     *
     * <p>Used for the Higuruma flow, where the talent set is granted instead of rolled.</p>
     *
     * @param player player to update
     * @param enableRct whether innate RCT should be made available
     * @param enableBarrier whether innate barrier should be made available
     * @param enableRctOutput whether innate RCT output should be made available
     * @param ct1 current primary CT snapshot
     * @param ct2 current secondary CT snapshot
     */
    public static void ensureInnateTalentsForHiguruma(net.minecraft.server.level.ServerPlayer player,
                                                      boolean enableRct,
                                                      boolean enableBarrier,
                                                      boolean enableRctOutput,
                                                      double ct1,
                                                      double ct2) {
        if (player == null) return;
        try {
            // A false flag leaves the stored value untouched. This method only grants talents and
            // never revokes them.
            if (enableRct) setInnateRctTalent(player, true);
            if (enableBarrier) setInnateBarrierTalent(player, true);
            if (enableRctOutput) setInnateRctOutputTalent(player, true);

            // Treat the player as a prodigy in this special flow.
            setInnateProdigyTalent(player, true);

            // Keep the ability-change gate aligned to the current CT snapshot.
            setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
            // Recording the snapshot makes a later rollInnateTalentsIfTechniqueChanged with the
            // same CT1/CT2 return early instead of rerolling over the granted talents.
            setDouble(player, INNATE_TALENT_LAST_CT1_KEY, ct1);
            setDouble(player, INNATE_TALENT_LAST_CT2_KEY, ct2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rerolls innate talents when the active technique setup changes.
     *
     * <p>The method only acts when CT1 or CT2 changed outside a small epsilon to avoid
     * repeatedly rerolling on floating-point noise.</p>
     *
     * @param player player to update
     * @param ct1 current primary CT
     * @param ct2 current secondary CT
     * @param rng random source used for the reroll
     * @param rctEnabled whether RCT talent should be rerolled
     * @param barrierEnabled whether barrier talent should be rerolled
     * @param rctOutputEnabled whether RCT output talent should be rerolled
     */
    public static void rollInnateTalentsIfTechniqueChanged(net.minecraft.server.level.ServerPlayer player,
                                                           double ct1,
                                                           double ct2,
                                                           net.minecraft.util.RandomSource rng,
                                                           boolean rctEnabled,
                                                           boolean barrierEnabled,
                                                           boolean rctOutputEnabled) {
        if (player == null || rng == null) return;
        // When every talent is disabled, the snapshot is not updated either. Later, with a talent
        // enabled, the CT values are compared against whatever snapshot was stored before.
        if (!rctEnabled && !barrierEnabled && !rctOutputEnabled) return;

        // The very first call always rolls, because no snapshot exists yet, whatever the CT values
        // are.
        boolean inited = getBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY);
        if (inited) {
            double last1 = getDouble(player, INNATE_TALENT_LAST_CT1_KEY);
            double last2 = getDouble(player, INNATE_TALENT_LAST_CT2_KEY);
            // Both values must stay within 1e-6. For example, 3.0 against 3.0000005 counts as
            // unchanged, while 3.0 against 4.0 triggers a reroll.
            if (Math.abs(ct1 - last1) < EPS && Math.abs(ct2 - last2) < EPS) return;
        }

        // The snapshot is stored before rolling, so the same CT pair triggers at most one reroll.
        setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
        setDouble(player, INNATE_TALENT_LAST_CT1_KEY, ct1);
        setDouble(player, INNATE_TALENT_LAST_CT2_KEY, ct2);

        if (rctEnabled) {
            // Each enabled talent is an independent 50/50 draw. Draws happen in a fixed order
            // (RCT, barrier, output, prodigy), so reordering them changes outcomes for a seeded
            // source.
            setInnateRctTalent(player, rng.m_188499_());
        }
        if (barrierEnabled) {
            setInnateBarrierTalent(player, rng.m_188499_());
        }
        if (rctOutputEnabled) {
            setInnateRctOutputTalent(player, rng.m_188499_());
        }

        // Small chance to become a prodigy when innate talents reroll.
        final boolean prodigy = rng.m_188500_() < 0.05;
        setInnateProdigyTalent(player, prodigy);
    }

    private static boolean isCursedSpirit(Player player) {
        if (player == null) return false;
        try {
            // Read from the root persistent data, not from the addon sub-compound.
            return player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isMakiCharacter(Player player) {
        if (player == null) return false;
        try {
            JujutsucraftModVariables.PlayerVariables hostVars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            // Matches a primary technique of exactly -1.0, or a secondary of exactly -1.0 when a
            // second technique is active.
            return Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0
                    ||
                    (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mirrors the cumulative RCT value to the capability copy used by the client UI.
     *
     * <p>Failures are logged at debug level because the persistent tag remains the
     * source of truth if the capability is temporarily unavailable.</p>
     *
     * @param player player to update
     * @param value cumulative RCT value to mirror
     */
    public static void syncCapabilityToClient(Player player, double value) {
        // A null player throws inside this try and ends up in the debug log rather than
        // propagating.
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                DordaLinVariables.PlayerVariables ps = cap;
                ps.cumulativeRCTHeal = value;
                try {
                    ps.syncPlayerVariables(player);
                } catch (RuntimeException e) {
                    DordaLinConstants.LOGGER.debug("syncCapabilityToClient: syncPlayerVariables failed", e);
                }
            });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("syncCapabilityToClient: capability access failed", e);
        }
    }

    private static CompoundTag getOrCreateAddonTag(Player player) {
        CompoundTag root = player.getPersistentData();
        // Even read paths create and store an empty sub-compound. Storing it first means
        // getCompound returns that stored instance rather than a detached empty one.
        if (!root.m_128441_(TAG)) root.m_128365_(TAG, new CompoundTag());
        return root.m_128469_(TAG);
    }

    private static boolean getBoolean(Player player, String key) {
        try {
            // There is no null guard; a null player throws and is caught, which yields false.
            return getOrCreateAddonTag(player).m_128471_(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void setBoolean(Player player, String key, boolean value) {
        if (player == null) return;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setBoolean: failed to write NBT", e);
        }
    }

    private static double getDouble(Player player, String key) {
        if (player == null) return 0.0d;
        try {
            return getOrCreateAddonTag(player).m_128459_(key);
        } catch (RuntimeException ignored) {
            return 0.0d;
        }
    }

    private static void setDouble(Player player, String key, double value) {
        if (player == null) return;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128347_(key, value);
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setDouble: failed to write NBT", e);
        }
    }

    private static void addDouble(Player player, String key, double delta) {
        if (Math.abs(delta) < EPS) return;
        // Read-modify-write: a null player reads 0.0 and the write is then skipped.
        setDouble(player, key, getDouble(player, key) + delta);
    }
}
