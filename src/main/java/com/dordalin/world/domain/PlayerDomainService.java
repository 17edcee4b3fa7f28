/*
 * Keeps per-player counters in an add-on compound inside the player's persistent NBT, and mirrors
 * the domain counter into the player variables capability before checking two advancement gates.
 * All writes go through setInt, addInt or setDouble, and all reads go through getOrCreateAddonTag,
 * which creates the compound on first use; reads fall back to 0 or a default when a value is
 * absent or unreadable. After each change made by the two public domain mutators, the new count
 * goes to the capability and is then compared with the mastery threshold and the selective
 * sure-hit threshold. Both thresholds are lower for players with the innate prodigy talent.
 */
package com.dordalin.world.domain;

import com.dordalin.entity.capability.DordaLinVariables;
import com.dordalin.entity.rct.PlayerRctDataService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Player domain counters: open-barrier mastery progress, simple domain usage, curtain radius, and related
 * advancement triggers. Persisted under the {@code dordalin} compound in player persistent data
 * (keys {@code domainUsed}, {@code simpleDomainUsed}, {@code curtainRadius}), with domainUsed also synced
 * to the player variables capability.
 */
public final class PlayerDomainService {

    private static final String TAG = "dordalin";
    private static final String DOMAIN_USED_KEY = "domainUsed";
    private static final String SIMPLE_DOMAIN_USED_KEY = "simpleDomainUsed";
    private static final String CURTAIN_RADIUS_KEY = "curtainRadius";

    private PlayerDomainService() {}

    /* ========== Domain used (open-barrier mastery) ========== */

    /** Returns cumulative domain expansion count, or 0 if it cannot be read. */
    public static int getDomainUsed(Player player) {
        try {
            // A missing key reads as 0 from the compound's integer getter, so a player who never
            // expanded a domain gets 0 without reaching the catch.
            return getOrCreateAddonTag(player).m_128451_(DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * Sets domain used to a specific value, persists the value to the player variables capability,
     * and triggers mastery advancements.
     */
    public static void syncAndSetDomainUsed(Player player, int value) {
        // The capability sync and advancement checks use the passed value rather than re-reading
        // it, so they still see it if the NBT write failed and was only logged.
        setInt(player, DOMAIN_USED_KEY, value);
        syncDomainUsedToCapability(player, value);
        tryAwardDomainAdvancements(player, value);
    }

    /**
     * Credit open-barrier domain mastery after a successful expansion.
     * Sync capability and attempt advancement unlock.
     */
    public static void addDomainUsed(Player player, int delta) {
        addInt(player, DOMAIN_USED_KEY, delta);
        // Re-reads after the add so later steps see the stored total; a failed read yields 0 and
        // that 0 is synced. A zero delta writes nothing but still re-syncs and re-checks
        // advancements.
        int newValue = getDomainUsed(player);
        syncDomainUsedToCapability(player, newValue);
        tryAwardDomainAdvancements(player, newValue);
    }

    /**
     * Guarded advancement grant. Grants advancement if player has used enough domains.
     */
    private static void tryAwardDomainAdvancements(Player player, int domainUsed) {
        try {
            // Non-server players, and server players without a server, are skipped, so client-side
            // calls do nothing.
            if (!(player instanceof ServerPlayer sp)) return;
            if (sp.m_20194_() != null) {
                Advancement adv = sp.m_20194_().m_129889_()
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain"));
                if (adv != null) {
                    AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
                    // Only an unfinished advancement is considered; e.g. with the talent a count
                    // of 12 passes the threshold of 10 and every remaining criterion is awarded,
                    // while without it 12 is below 100 and nothing changes.
                    if (!progress.m_8193_()) {
                        int threshold = getOpenBarrierMasteryThreshold(sp);
                        if (domainUsed >= threshold) {
                            for (String criteria : progress.m_8219_()) {
                                sp.m_8960_().m_135988_(adv, criteria);
                            }
                        }
                    }
                }

                // Add-on custom advancement: total domains used ≥20 (≥5 with INNATE_PRODIGY_TALENT).
                tryAwardSelectiveSureHitAdvancement(sp, domainUsed);
            }
        } catch (Throwable t) {
            // Any failure, errors included, is logged at debug level and swallowed so the caller's
            // domain-usage flow continues.
            DordaLinConstants.LOGGER.debug("tryAwardDomainAdvancements: awarding failed", t);
        }
    }

    /**
     * Selective Sure-Hit gate: total domain use ≥5 (INNATE_PRODIGY_TALENT) / ≥20 otherwise. When configured,
     * the host game advancement {@code jujutsucraft:observation_of_the_soul} must also be granted to the player.
     */
    public static void tryAwardSelectiveSureHitAdvancement(ServerPlayer sp, int domainUsed) {
        if (sp == null || sp.m_20194_() == null) return;

        try {
            // Runs whether or not mastery was just granted; e.g. a talented player at 5 uses
            // passes here while still below the mastery threshold of 10.
            int sureHitThreshold = getSelectiveSureHitThreshold(sp);
            if (domainUsed >= sureHitThreshold) {
                awardSelectiveSureHitAdvancementIfEligible(sp);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancement: awarding de_selective_surehit failed", t);
        }
    }

    /** Chance-based variant: awards when a random roll falls below {@code chance}. */
    public static void tryAwardSelectiveSureHitAdvancementByChance(ServerPlayer sp, double chance) {
        if (sp == null || sp.m_20194_() == null) return;
        // A non-positive chance returns before the random source is touched, so no roll is
        // consumed.
        if (chance <= 0.0) return;

        try {
            // The roll is uniform in [0,1), so a chance of 0.25 awards on about one call in four,
            // and a chance of 1 or more always passes.
            double roll = sp.m_217043_().m_188500_();
            if (roll >= chance) return;

            // A passing roll still goes through the same eligibility checks, including the config
            // gate.
            awardSelectiveSureHitAdvancementIfEligible(sp);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancementByChance: awarding de_selective_surehit failed", t);
        }
    }

    private static void awardSelectiveSureHitAdvancementIfEligible(ServerPlayer sp) {
        if (sp == null || sp.m_20194_() == null) return;

        boolean requireHostAdv = false;
        try {
            // If the config value cannot be read, the host-advancement requirement stays off.
            requireHostAdv = DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.get();
        } catch (Throwable ignored) {}

        Advancement ourAdv = sp.m_20194_().m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit"));
        if (ourAdv == null) return;

        AdvancementProgress ourProgress = sp.m_8960_().m_135996_(ourAdv);
        // An already completed advancement returns here, before any host lookup.
        if (ourProgress.m_8193_()) return;

        if (requireHostAdv) {
            Advancement hostAdv = sp.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "observation_of_the_soul"));
            // When the requirement is on, a missing or unfinished host advancement blocks the
            // grant; the host advancement is only checked, never granted.
            if (hostAdv == null) return;

            AdvancementProgress hostProgress = sp.m_8960_().m_135996_(hostAdv);
            if (!hostProgress.m_8193_()) return;
        }

        // Awarding every remaining criterion completes the advancement in one pass.
        for (String criteria : ourProgress.m_8219_()) {
            sp.m_8960_().m_135988_(ourAdv, criteria);
        }
    }

    private static int getOpenBarrierMasteryThreshold(ServerPlayer player) {
        // If the player has INNATE_PRODIGY_TALENT, only 10 domain expansions
        // are required to unlock the mastery advancement instead of 100
        try {
            boolean isHiguruma = PlayerRctDataService.hasInnateProdigyTalent(player);
            return isHiguruma ? 10 : 100;
        } catch (Throwable ignored) {
            // A failed talent lookup falls back to the stricter count.
            return 100;
        }
    }

    private static int getSelectiveSureHitThreshold(ServerPlayer player) {
        try {
            boolean isHiguruma = PlayerRctDataService.hasInnateProdigyTalent(player);
            return isHiguruma ? 5 : 20;
        } catch (Throwable ignored) {
            return 20;
        }
    }

    /**
     * Syncs the domain used value to the player variables capability; failures are logged and ignored.
     */
    private static void syncDomainUsedToCapability(Player player, int value) {
        try {
            // When the capability is absent, nothing is written or sent, and the NBT value stays
            // as stored.
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                var cap = capability;
                cap.domainUsed = value;
                try {
                    // A send failure is only logged; the capability field already holds the new
                    // value.
                    cap.syncPlayerVariables(player);
                } catch (RuntimeException e) {
                    DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: syncPlayerVariables failed", e);
                }
            });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: capability access failed", e);
        }
    }

    /* ========== Simple domain used ========== */

    /** Returns cumulative simple domain usage count, or 0 if it cannot be read. */
    public static int getSimpleDomainUsed(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128451_(SIMPLE_DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getSimpleDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * Simple-domain changes touch only NBT, with no capability sync or advancement check.
     */
    public static void setSimpleDomainUsed(Player player, int value) {
        setInt(player, SIMPLE_DOMAIN_USED_KEY, value);
    }

    public static void addSimpleDomainUsed(Player player, int delta) {
        addInt(player, SIMPLE_DOMAIN_USED_KEY, delta);
    }

    /* ========== Curtain radius ========== */

    /** Returns curtain expansion radius, default 44.0. */
    public static double getCurtainRadius(Player player) {
        // The default is returned when the key is absent or holds a non-double tag.
        return getDouble(player, CURTAIN_RADIUS_KEY, 44.0d);
    }

    public static void setCurtainRadius(Player player, double value) {
        setDouble(player, CURTAIN_RADIUS_KEY, value);
    }

    /* ========== NBT helpers ========== */

    private static CompoundTag getOrCreateAddonTag(Player player) {
        CompoundTag root = player.getPersistentData();
        // Because the compound is created on first access, even a read leaves an empty add-on
        // compound in persistent data.
        if (!root.m_128441_(TAG)) {
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    private static int getInt(Player player, String key) {
        if (player == null) return 0;
        try {
            return getOrCreateAddonTag(player).m_128451_(key);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static void setInt(Player player, String key, int value) {
        if (player == null) return;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            tag.m_128405_(key, value);
            // Puts the compound back under the add-on key after writing the value.
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setInt: failed to write NBT", e);
        }
    }

    private static void addInt(Player player, String key, int delta) {
        // A zero delta skips the write. The sum is plain int arithmetic with no clamping, e.g. 3
        // plus -5 stores -2.
        if (delta == 0) return;
        setInt(player, key, getInt(player, key) + delta);
    }

    private static double getDouble(Player player, String key, double defaultValue) {
        if (player == null) return defaultValue;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // Only a double tag counts, so e.g. an integer stored under the key reads as the
            // default.
            if (!tag.m_128425_(key, 6)) return defaultValue; // 6 = TAG_DOUBLE
            return tag.m_128459_(key);
        } catch (RuntimeException ignored) {
            return defaultValue;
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
}
