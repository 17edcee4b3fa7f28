package com.dordalin.logic.domain;

import com.dordalin.capabilities.DordaLinVariables;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.logic.rct.PlayerRCTHandler;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Single source of truth for domain progression stored on the player.
 *
 * <p>
 * NOTE: {@code domainUsed} is stored in Forge PersistentData and mirrored to the player variables capability.
 * </p>
 */
public final class PlayerDomainService {

    /**
     * All values live in this sub-compound of the player's persistent data.
     */
    private static final String TAG = "dordalin";
    private static final String DOMAIN_USED_KEY = "domainUsed";
    /** Simple domain uses; tracked separately from full domain uses. */
    private static final String SIMPLE_DOMAIN_USED_KEY = "simpleDomainUsed";
    private static final String CURTAIN_RADIUS_KEY = "curtainRadius";

    private PlayerDomainService() {}

    public static int getDomainUsed(Player player) {
        try {
            // A missing key reads as 0, and read errors also return 0.
            return getOrCreateAddonTag(player).m_128451_(DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * The advancement check uses the passed value, not a re-read. If the NBT write fails, the
     * capability and advancements still receive it.
     */
    public static void syncAndSetDomainUsed(Player player, int value) {
        setInt(player, DOMAIN_USED_KEY, value);
        syncDomainUsedToCapability(player, value);
        tryAwardDomainAdvancements(player, value);
    }

    public static void addDomainUsed(Player player, int delta) {
        addInt(player, DOMAIN_USED_KEY, delta);
        // The value is re-read after adding, so the capability mirrors what was stored. With delta
        // 0 nothing is written, but sync and advancement checks still run.
        int newValue = getDomainUsed(player);
        syncDomainUsedToCapability(player, newValue);
        tryAwardDomainAdvancements(player, newValue);
    }

    /**
     * Grants mastery advancement {@code mastery_open_barrier_type_domain} when player has met the mastery threshold.
     * Server-only. Threshold is 100 uses, or 10 with the innate prodigy talent.
     */
    private static void tryAwardDomainAdvancements(Player player, int domainUsed) {
        try {
            // Only server players are checked, and any failure is logged at debug and ignored.
            if (!(player instanceof ServerPlayer sp)) return;

            if (sp.m_20194_() != null) {
                net.minecraft.advancements.Advancement adv = sp.m_20194_().m_129889_()
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain"));
                if (adv != null) {
                    AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
                    // A finished advancement is skipped. Meeting the threshold grants every
                    // remaining criterion at once.
                    if (!progress.m_8193_()) {
                        int threshold = getOpenBarrierMasteryThreshold(sp);
                        if (domainUsed >= threshold) {
                            for (String criteria : progress.m_8219_()) {
                                sp.m_8960_().m_135988_(adv, criteria);
                            }
                        }
                    }
                }
                // Runs whenever the server is present, even when the mastery advancement is
                // missing or already done.
                tryAwardSelectiveSureHitAdvancement(sp, domainUsed);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("tryAwardDomainAdvancements: awarding failed", t);
        }
    }

    /**
     * Awards the addon {@code de_selective_surehit} advancement once domain uses reach the threshold
     * (20, or 5 with the innate prodigy talent).
     */
    public static void tryAwardSelectiveSureHitAdvancement(ServerPlayer sp, int domainUsed) {
        if (sp == null || sp.m_20194_() == null) return;
        try {
            int sureHitThreshold = getSelectiveSureHitThreshold(sp);
            if (domainUsed < sureHitThreshold) return;
            awardSelectiveSureHitAdvancementIfEligible(sp);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancement: awarding de_selective_surehit failed", t);
        }
    }

    /**
     * Rolls {@code chance} and awards the addon {@code de_selective_surehit} advancement on success.
     */
    public static void tryAwardSelectiveSureHitAdvancementByChance(ServerPlayer sp, double chance) {
        if (sp == null || sp.m_20194_() == null) return;
        if (chance <= 0.0D) return;
        try {
            // The random double is in [0, 1), so a chance of 0.25 passes a quarter of the time. A
            // chance of 1 or more always passes.
            if (sp.m_217043_().m_188500_() >= chance) return; // Roll failed; no advancement this time.
            awardSelectiveSureHitAdvancementIfEligible(sp);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancementByChance: awarding de_selective_surehit failed", t);
        }
    }

    private static void awardSelectiveSureHitAdvancementIfEligible(ServerPlayer sp) {
        if (sp == null || sp.m_20194_() == null) return;
        // If the config cannot be read, the host advancement is not required.
        boolean requireHostAdv = false;
        try {
            requireHostAdv = DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.get();
        } catch (Throwable ignored) {
            // Keep the default when the config cannot be read.
        }
        net.minecraft.advancements.Advancement ourAdv = sp.m_20194_().m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit"));
        if (ourAdv == null) return;
        AdvancementProgress ourProgress = sp.m_8960_().m_135996_(ourAdv);
        if (ourProgress.m_8193_()) return;
        // When required, a missing or unfinished host advancement blocks the award.
        if (requireHostAdv) {
            net.minecraft.advancements.Advancement hostAdv = sp.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "observation_of_the_soul"));
            if (hostAdv == null) return;
            AdvancementProgress hostProgress = sp.m_8960_().m_135996_(hostAdv);
            if (!hostProgress.m_8193_()) return;
        }
        for (String criteria : ourProgress.m_8219_()) {
            sp.m_8960_().m_135988_(ourAdv, criteria);
        }
    }

    /** Mastery = 100 uses, or 10 with the innate prodigy talent. */
    private static int getOpenBarrierMasteryThreshold(ServerPlayer player) {
        try {
            // If the talent check throws, the higher threshold applies.
            boolean isHiguruma = com.dordalin.logic.rct.PlayerRCTHandler.hasInnateProdigyTalent(player);
            return isHiguruma ? 10 : 100;
        } catch (Throwable ignored) {
            return 100;
        }
    }

    private static int getSelectiveSureHitThreshold(ServerPlayer player) {
        try {
            boolean isHiguruma = com.dordalin.logic.rct.PlayerRCTHandler.hasInnateProdigyTalent(player);
            return isHiguruma ? 5 : 20;
        } catch (Throwable ignored) {
            return 20;
        }
    }

    /** Syncs domainUsed to the player variables capability. */
    private static void syncDomainUsedToCapability(Player player, int value) {
        try {
            player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                DordaLinVariables.PlayerVariables cap = (DordaLinVariables.PlayerVariables) capability;
                cap.domainUsed = value;
                try {
                    cap.syncPlayerVariables(player);
                } catch (RuntimeException e) {
                    DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: syncPlayerVariables failed", e);
                }
            });
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: capability access failed", e);
        }
    }

    // ================================================================
    //  Simple domain — separate progression
    // ================================================================

    /** Uses specifically with the simple domain, not the full domain. */
    public static int getSimpleDomainUsed(Player player) {
        try {
            return getOrCreateAddonTag(player).m_128451_(SIMPLE_DOMAIN_USED_KEY);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.debug("getSimpleDomainUsed: failed to read NBT", e);
            return 0;
        }
    }

    /**
     * Simple domain counts are only stored. Nothing is mirrored to the capability and no
     * advancement is checked.
     */
    public static void setSimpleDomainUsed(Player player, int value) {
        setInt(player, SIMPLE_DOMAIN_USED_KEY, value);
    }

    public static void addSimpleDomainUsed(Player player, int delta) {
        addInt(player, SIMPLE_DOMAIN_USED_KEY, delta);
    }

    /**
     * Gets the curtain radius stored for the player.
     *
     * @param player Source player.
     * @return Curtain radius in blocks. Defaults to 44.0 if not set.
     */
    public static double getCurtainRadius(Player player) {
        // Only a double-typed tag is read, so an int or float stored under this key yields 44.0.
        return getDouble(player, CURTAIN_RADIUS_KEY, 44.0);
    }

    /**
     * Sets the curtain radius.
     * Stored under {@code dordalin.curtainRadius} in PersistentData.
     *
     * @param player Target player.
     * @param value  New curtain radius in blocks.
     */
    public static void setCurtainRadius(Player player, double value) {
        setDouble(player, CURTAIN_RADIUS_KEY, value);
    }

    // ================================================================
    //  Low-level NBT helpers
    // ================================================================

    /**
     * Returns (and creates when missing) the {@code "dordalin"} compound tag.
     * @param player Source player.
     * @return Resulting tag.
     */
    private static CompoundTag getOrCreateAddonTag(Player player) {
        CompoundTag root = player.getPersistentData();
        // Reads also create the empty sub-compound, so the persistent data changes even on a get.
        if (!root.m_128441_(TAG)) {
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    /**
     * A null player or any read error gives 0.
     */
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
            // Write the tag back to the root persistent data.
            player.getPersistentData().m_128365_(TAG, tag);
        } catch (RuntimeException e) {
            DordaLinConstants.LOGGER.warn("setInt: failed to write NBT", e);
        }
    }

    private static void addInt(Player player, String key, int delta) {
        // A zero delta writes nothing, so no key is created.
        if (delta == 0) return;
        // Plain int addition, so a sum past Integer.MAX_VALUE wraps to negative.
        setInt(player, key, getInt(player, key) + delta);
    }

    private static double getDouble(Player player, String key, double defaultValue) {
        if (player == null) return defaultValue;
        try {
            CompoundTag tag = getOrCreateAddonTag(player);
            // 6 = double (NBT tag ID)
            if (!tag.m_128425_(key, 6)) return defaultValue;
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
