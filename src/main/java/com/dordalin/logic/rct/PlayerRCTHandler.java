/*
 * Reads and writes reverse-cursed-technique flags for a player in a nested compound under the
 * "dordalin" key of the player's persistent data, and creates that compound on first access.
 * Public getters and setters go through the private getBoolean, setBoolean, getDouble and
 * setDouble helpers, which all share getOrCreateAddonTag. The auto-RCT toggle, the output toggle
 * and the cumulative heal value are also copied into the addon capability and synced. Innate
 * talents are stored the same way: rollInnateTalentsIfTechniqueChanged rerolls them only when the
 * stored technique values differ from the current ones, and ensureInnateTalentsForHiguruma forces
 * them on. Read failures fall back to fixed defaults instead of throwing.
 */
package com.dordalin.logic.rct;

import com.dordalin.capabilities.DordaLinVariables;
import com.dordalin.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Low-level NBT and capability accessor for all RCT-related player flags.
 *
 * <h3>Storage layout</h3>
 * <p>Addon-owned flags are stored in the {@code "dordalin"} compound tag
 * inside the player's persistent data. Toggles and the cumulative heal value
 * are additionally mirrored into the addon capability and synced to the client.
 */
public final class PlayerRCTHandler {

    // -------------------------------------------------------------------------
    //  Persistent-data keys
    // -------------------------------------------------------------------------

    private static final    String FORMER_NBT_TAG                    = "dordalin";
    private static final    String CUMULATIVE_RCT_HEAL_KEY          = "cumulativeRCTHeal";
    private static final    String AUTO_RCT_KEY                     = "autoRCT";
    private static final    String RCT_OUTPUT_TOGGLE_KEY            = "rctOutputToggle";
    private static final    String BRAIN_REGENERATION_TOGGLE_KEY    = "brainRegeneration";
    /**
     * The three last-CT keys hold the technique values seen at the last roll.
     * rollInnateTalentsIfTechniqueChanged compares against them, and
     * ensureInnateTalentsForHiguruma overwrites them.
     */
    private static final    String INNATE_TALENT_LAST_CT_INIT_KEY   = "innateTalentLastCtInit";
    private static final    String INNATE_TALENT_LAST_CT1_KEY       = "innateTalentLastCt1";
    private static final    String INNATE_TALENT_LAST_CT2_KEY       = "innateTalentLastCt2";

    /**
     * Tolerance shared by addDouble, which skips tiny deltas, and by the technique-change
     * comparison.
     */
    private static final    double EPS = 1.0e-6D;

    private PlayerRCTHandler() {}

    //  Cumulative RCT heal (persistent + capability sync)

    public static double getCumulativeRCTHeal(Player player) {
        // Returns 0.0 for a null player, a missing key or a read failure, because getDouble falls
        // back to zero in each case.
        return getDouble(player, CUMULATIVE_RCT_HEAL_KEY);
    }

    /**
     * The persistent value is written first and then mirrored into the capability and synced. The
     * two steps fail independently, so a failed capability step still leaves the persistent value
     * updated.
     */
    public static void syncAndSetCumulativeRCTHeal(Player player, double value) {
        setDouble(player, CUMULATIVE_RCT_HEAL_KEY, value);
        syncCapabilityToClient(player, value);
    }

    public static void addCumulativeRCTHeal(Player player, double delta) {
        // Only the persistent value changes here and the capability copy is not touched; callers
        // that need the client view updated use syncAndSetCumulativeRCTHeal. Example: a stored
        // 10.0 plus a delta of 2.5 stores 12.5.
        addDouble(player, CUMULATIVE_RCT_HEAL_KEY, delta);
    }

    //  AutoRCT

    public static boolean getAutoRCT(Player player) {
        // A null player, an absent key or any read error all mean auto-RCT is off.
        if (player == null) {
            return false;
        }
        try {
            return getOrCreateAddonTag(player).m_128471_(AUTO_RCT_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getAutoRCT: failed to read NBT", e);
            return false;
        }
    }

    public static void setAutoRCT(Player player, boolean value) {
        if (player == null) {
            return;
        }
        try {
            // Persistent data is written first. If that write throws, the method returns before
            // touching the capability, so the mirror never receives a value the NBT did not store.
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(AUTO_RCT_KEY, value);
            player.getPersistentData().m_128365_(FORMER_NBT_TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setAutoRCT: failed to write NBT", e);
            return;
        }
        try {
            // If the capability is absent, only the NBT holds the flag. A failed sync is logged at
            // debug level and does not undo the capability field already set.
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        cap.autoRCT = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException syncEx) {
                            DordaLinConstants.LOGGER.debug("setAutoRCT: sync failed", syncEx);
                        }
                    });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("setAutoRCT: capability access failed", e);
        }
    }

    //  RCT Output toggle

    public static boolean getRctOutputToggle(Player player) {
        if (player == null) {
            return false;
        }
        // getBoolean treats a missing key or a read error as false, so the output toggle defaults
        // to off.
        return getBoolean(player, RCT_OUTPUT_TOGGLE_KEY);
    }

    /**
     * Uses the same write-then-mirror order as setAutoRCT, including the early return when the NBT
     * write fails.
     */
    public static void setRctOutputToggle(Player player, boolean value) {
        if (player == null) {
            return;
        }
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(RCT_OUTPUT_TOGGLE_KEY, value);
            player.getPersistentData().m_128365_(FORMER_NBT_TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setRctOutputToggle: failed to write NBT", e);
            return;
        }
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        cap.rctOutputToggle = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException syncEx) {
                            DordaLinConstants.LOGGER.debug("setRctOutputToggle: sync failed", syncEx);
                        }
                    });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("setRctOutputToggle: capability access failed", e);
        }
    }

    //  Brain-damage regeneration toggle

    public static boolean getBrainRegenerationEnabled(Player player) {
        // Unlike the other toggles, this one defaults to enabled. A null player, an absent key or
        // one stored with another type, and any read error all return true, so only an explicitly
        // stored false disables regeneration.
        if (player == null) {
            return true;
        }
        try {
            CompoundTag tag = getOrCreateAddonTag(player);

            if (!tag.m_128425_(BRAIN_REGENERATION_TOGGLE_KEY, 1)) {
                return true;
            }
            return tag.m_128471_(BRAIN_REGENERATION_TOGGLE_KEY);
        } catch (RuntimeException ignored) {
        }

        return true;
    }

    public static void setBrainRegenerationEnabled(Player player, boolean value) {
        setBoolean(player, BRAIN_REGENERATION_TOGGLE_KEY, value);
    }

    //  Innate talents (rolled once, persistent)

    public static boolean hasInnateRctTalent(Player player) {
        // Cursed spirits and players matched by isMakiCharacter are excluded before the stored
        // flag is read. Otherwise an unrolled talent (absent key) or a read error counts as
        // present, so a player keeps the talent until a roll stores false.
        if (isCursedSpirit(player)) {
            return false;
        }

        if (isMakiCharacter(player)) {
            return false;
        }

        if (player == null) {
            return false;
        }

        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(INNATE_RCT_TALENT_KEY, 1)) {
                return true;
            }
            return tag.m_128471_(INNATE_RCT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static void setInnateRctTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_TALENT_KEY, value);
    }

    /**
     * Follows the same default-to-true rule as hasInnateRctTalent, but cursed spirits are not
     * excluded here.
     */
    public static boolean hasInnateBarrierTalent(Player player) {
        if (isMakiCharacter(player)) return false;
        if (player == null) return false;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(INNATE_BARRIER_TALENT_KEY,1)) return true;
            return tag.m_128471_(INNATE_BARRIER_TALENT_KEY);
        } catch (RuntimeException e) { return true; }
    }
    public static void setInnateBarrierTalent(Player player, boolean value) {
        setBoolean(player, INNATE_BARRIER_TALENT_KEY, value);
    }

    /**
     * Mirrors hasInnateRctTalent: cursed spirits and isMakiCharacter players never have it, and an
     * absent key or a read error counts as having it.
     */
    public static boolean hasInnateRctOutputTalent(Player player) {
        if (isCursedSpirit(player)) {
            return false;
        }

        if (isMakiCharacter(player)) {
            return false;
        }

        if (player == null) {
            return false;
        }

        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            if (!tag.m_128425_(INNATE_RCT_OUTPUT_TALENT_KEY, 1)) {
                return true;
            }
            return tag.m_128471_(INNATE_RCT_OUTPUT_TALENT_KEY);
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static void setInnateRctOutputTalent(Player player, boolean value) {
        setBoolean(player, INNATE_RCT_OUTPUT_TALENT_KEY, value);
    }

    public static boolean hasInnateProdigyTalent(Player player) {
        // Prodigy defaults the other way. An absent key reads as false, so the talent exists only
        // after a roll or the Higuruma path stores true.
        if (isCursedSpirit(player)) return false;
        return getBoolean(player, INNATE_PRODIGY_TALENT_KEY);
    }
    public static void setInnateProdigyTalent(Player player, boolean value) {
        setBoolean(player, INNATE_PRODIGY_TALENT_KEY, value);
    }



    /**
     * These keys are declared after their first uses. Static final Strings set from literals are
     * compile-time constants, so the declaration order has no effect at runtime.
     */
    private static final String INNATE_RCT_TALENT_KEY = "innateRctTalent";
    /**
     * The barrier talent is persisted under this key text, so changing the text would leave
     * existing saved values unread.
     */
    private static final String INNATE_BARRIER_TALENT_KEY = "innateDeTalent";
    private static final String INNATE_RCT_OUTPUT_TALENT_KEY = "innateRctOutputTalent";
    private static final String INNATE_PRODIGY_TALENT_KEY = "innateProdigyTalent";


    /**
     * Forces the requested innate talents (and Prodigy) on for Higuruma.
     */
    public static void ensureInnateTalentsForHiguruma(
            ServerPlayer player,
            boolean enableRct,
            boolean enableBarrier,
            boolean enableRctOutput,
            double currentCt1,
            double currentCt2) {
        // Flags that were not requested are left as they are rather than cleared. Storing the
        // current CT values afterwards means a later rollInnateTalentsIfTechniqueChanged call with
        // the same values will not reroll and overwrite the forced talents. Any exception silently
        // skips the remaining writes.
        if (player == null) return;
        try {
            // Apply requested flags
            if (enableRct) setInnateRctTalent(player, true);
            if (enableBarrier) setInnateBarrierTalent(player, true);
            if (enableRctOutput) setInnateRctOutputTalent(player, true);

            // Always set Prodigy for Higuruma
            setInnateProdigyTalent(player, true);

            // Mark CT initialized and store last CT values
            setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
            setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
            setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rolls innate talents only when CT values change (technique change/swap).
     *
     * <p>No-op if the CT didn't change.
     */
    public static void rollInnateTalentsIfTechniqueChanged(
            ServerPlayer player,
            double currentCt1,
            double currentCt2,
            RandomSource random,
            boolean rollRctTalent,
            boolean rollBarrierTalent,
            boolean rollRctOutputTalent) {
        if (player == null || random == null) {
            return;
        }
        // When no talent is requested, nothing is rolled and the stored CT values are not
        // refreshed, so the next call that does request a roll still compares against the older
        // values.
        if (!rollRctTalent && !rollBarrierTalent && !rollRctOutputTalent) {
            return;
        }

        // Before the first roll the init flag reads false, so the comparison is skipped and a roll
        // always happens. Example: with 5.0 and 0.0 stored, current values of 5.0 and 0.0 return
        // here, while 7.0 and 0.0 differ by 2.0, which is above EPS, and go on to roll.
        boolean initialized = getBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY);
        if (initialized) {
            double last1 = getDouble(player, INNATE_TALENT_LAST_CT1_KEY);
            double last2 = getDouble(player, INNATE_TALENT_LAST_CT2_KEY);
            if (Math.abs(currentCt1 - last1) < EPS && Math.abs(currentCt2 - last2) < EPS) {
                return; // no technique change
            }
        }

        // The new CT values are stored before rolling, so a repeated call with the same values
        // returns early instead of rerolling.
        setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
        setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
        setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);

        // Each requested talent gets its own draw and is overwritten even if a value was already
        // stored. Talents that were not requested keep their previous values.
        if (rollRctTalent) {
            setInnateRctTalent(player, random.m_188499_());
        }
        if (rollBarrierTalent) {
            setInnateBarrierTalent(player, random.m_188499_());
        }
        if (rollRctOutputTalent) {
            setInnateRctOutputTalent(player, random.m_188499_());
        }

        // Prodigy Talent: 5% chance
        boolean isProdigy = random.m_188500_() < 0.05;
        setInnateProdigyTalent(player, isProdigy);
    }

    /**
     * Returns {@code true} when the player is currently a Cursed Spirit.
     *
     * <p>The flag lives directly in {@code getPersistentData()}, not inside
     * the addon tag, so the raw tag is consulted.
     */
    private static boolean isCursedSpirit(Player player) {
        if (player == null) {
            return false;
        }
        try {
            return player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Matches when the host mod reports a primary technique of -1, or when a second technique is
     * enabled and that one is -1. If the host capability is absent, a freshly constructed
     * PlayerVariables is checked instead, and any exception yields false.
     */
    private static boolean isMakiCharacter(Player player) {
        if (player == null) return false;
        try {
            JujutsucraftModVariables.PlayerVariables hostVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return Double.compare(hostVars.PlayerCurseTechnique, -1.0D) == 0 ||
                    (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0D) == 0);
        } catch (Throwable ignored) {}
        return false;
    }

    //  Client sync helper

    /**
     * Pushes {@code value} into the player's capability and
     * triggers an immediate network sync.
     */
    public static void syncCapabilityToClient(Player player, double value) {
        // The value is written to the capability before the sync call, so a failed sync still
        // leaves the server-side field updated.
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        cap.cumulativeRCTHeal = value;
                        try {
                            cap.syncPlayerVariables(player);
                        } catch (RuntimeException e) {
                            DordaLinConstants.LOGGER.debug(
                                    "syncCapabilityToClient: syncPlayerVariables failed", e);
                        }
                    });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug(
                    "syncCapabilityToClient: capability access failed", e);
        }
    }

    //  Shared NBT helpers


    /**
     * Returns (or lazily creates) the {@code "dordalin"} compound tag
     * nested inside the player's persistent data.
     */
    private static CompoundTag getOrCreateAddonTag(Player player) {
        // The returned compound is the one held in root, so writes to it change persistent data.
        // The setters still put it back under the key after each change.
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(FORMER_NBT_TAG)) {
            root.m_128365_(FORMER_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(FORMER_NBT_TAG);
    }

    /**
     * No null check is needed here: a null player throws inside getOrCreateAddonTag, and the catch
     * returns false.
     */
    private static boolean getBoolean(Player player, String key) {
        try {
            return getOrCreateAddonTag(player).m_128471_(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void setBoolean(Player player, String key, boolean value) {
        if (player == null) {
            return;
        }
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128379_(key, value);
            player.getPersistentData().m_128365_(FORMER_NBT_TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setBoolean: failed to write NBT", e);
        }
    }

    private static double getDouble(Player player, String key) {
        if (player == null) {
            return 0.0D;
        }
        try {
            // A missing key reads as 0.0 from the compound, so counters start at zero.
            return getOrCreateAddonTag(player).m_128459_(key);
        } catch (RuntimeException ignored) {
        }
        return 0.0D;
    }

    private static void setDouble(Player player, String key, double value) {
        if (player == null) {
            return;
        }
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128347_(key, value);
            player.getPersistentData().m_128365_(FORMER_NBT_TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setDouble: failed to write NBT", e);
        }
    }

    private static void addDouble(Player player, String key, double delta) {
        // Deltas smaller than EPS in magnitude, such as 5e-7, are dropped without a write. Larger
        // ones are read, added and written back.
        if (Math.abs(delta) < EPS) {
            return;
        }
        setDouble(player, key, getDouble(player, key) + delta);
    }
}
