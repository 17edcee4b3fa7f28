/*
 * Computes the curse-power cost of an RCT use, takes it from or refunds it to PlayerCursePower
 * through the jujutsucraft player-variables capability, and lengthens the fatigue effect after
 * each output. Every charge and refund path computes computeBaseRctCost first (CursedSpirit flag
 * and fatigue), then passes the result to maybeApplyRctEfficiency (Six Eyes effect and
 * Choso/Itadori advancements). Each change to PlayerCursePower is clamped, to 0.0 on a drain and
 * to PlayerCursePowerMAX on a refund, and is followed by syncPlayerVariables. Failures are caught
 * and either ignored or logged, so the calling game logic carries on.
 */
package com.dordalin.logic.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.entity.rct.RctOutputService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles RCT curse power costs and fatigue effects.
 */
public final class RctCostService {
    private RctCostService() {
    }

    // ═══════════════════════════════════════════════════════════════════
    // COST COMPUTATION
    // ═══════════════════════════════════════════════════════════════════

    public static double computeAdjustedRctCost(ServerPlayer player) {
        // A null player costs nothing, so callers that subtract this value change nothing.
        if (player == null)
            return 0.0;
        // Base cost first, then efficiency scaling: for example, base 10 with Six Eyes level 0
        // gives 1.0, and the Choso/Itadori branch then keeps it at max(0.5, 1.0) = 1.0.
        double base = computeBaseRctCost(player);
        return maybeApplyRctEfficiency(player, base);
    }

    /**
     * Charges the adjusted cost times-fold in a single deduction; for example, adjusted 1.8 with
     * times 3 drains 5.4.
     */
    public static void applyExtraRctCost(ServerPlayer player, int times) {
        if (player == null)
            return;
        try {
            // Downed players are not charged, but if the downed check itself throws, the charge
            // still goes ahead.
            if (ReviveService.isDowned(player))
                return;
        } catch (Throwable ignored) {
        }
        // Negative counts are treated as zero, and zero returns before any cost is computed.
        int mul = Math.max(0, times);
        if (mul == 0)
            return;
        double adjusted = computeAdjustedRctCost(player);
        // A zero or negative adjusted cost, including the 0.0 returned for a null player, leaves
        // curse power untouched.
        if (adjusted <= 0.0)
            return;
        double drain = adjusted * mul;
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars0 -> {
                    // Curse power is floored at 0.0 when the drain exceeds what is left; a failing
                    // sync is ignored and the deduction stays in place.
                    vars0.PlayerCursePower = Math.max(0.0, vars0.PlayerCursePower - drain);
                    try {
                        vars0.syncPlayerVariables(player);
                    } catch (Throwable ignored) {
                    }
                });
    }

    /**
     * The base cost is 5.0 when the entity's CursedSpirit persistent flag is set and 10.0
     * otherwise, then divided by a fatigue multiplier.
     */
    public static double computeBaseRctCost(LivingEntity living) {
        double cost = (living.getPersistentData().m_128471_("CursedSpirit") ? 5.0 : 10.0);
        double multiplier = 1.0;
        try {
            MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
            if (fatigue != null && living.m_21023_(fatigue)) {
                int duration = living.m_21124_(fatigue).m_19557_();
                // Integer division makes the multiplier rise in whole steps of 600 units of
                // duration, capped at 10 steps: duration 1500 gives 2 steps, multiplier 1.8 and
                // cost 10/1.8 ≈ 5.56, while 6000 or more gives 5.0 and cost 2.0.
                multiplier += Math.min(Math.max(duration, 0) / 600, 10) * 0.4;
            }
        } catch (Throwable ignored) {
        }
        // If reading the effect fails, the multiplier stays at 1.0 and the undivided base is
        // returned.
        return cost / multiplier;
    }

    public static double maybeApplyRctEfficiency(ServerPlayer player, double base) {
        try {
            // Cursed spirits, as reported by PlayerPersistentData, skip all efficiency scaling and
            // pay the base cost.
            if (PlayerPersistentData.isCursedSpirit(player))
                return base;

            // Six Eyes: Each level divides cost by 10
            // Level 0: /10, Level 1: /100, Level 2: /1000, etc.
            double result = base;
            try {
                MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
                if (sixEyes != null && player != null && player.m_21023_(sixEyes)) {
                    int level = player.m_21124_(sixEyes).m_19564_();
                    // A failure reading the effect skips only this step; the advancement check
                    // below still runs.
                    result *= Math.pow(0.1, level + 1);
                }
            } catch (Throwable ignored) {
            }

            // Choso/Itadori: halve the cost (minimum 1.0) with the addon advancement
            if ((isChosoWithAddonAdvancement(player) || isItadoriWithAddonAdvancement(player))) {
                // The 1.0 floor applies to the halved value, so any result below 2.0 ends at
                // exactly 1.0; a Six Eyes result of 0.1 also becomes 1.0.
                result = Math.max(result / 2.0, 1.0);
            }

            return result;
        } catch (Throwable t) {
            // On any failure the unscaled base is returned, and the full exception is logged only
            // when debug logging is enabled.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                DordaLinConstants.LOGGER.debug("ReverseRCTMixin: efficiency check failed", t);
            else
                DordaLinConstants.LOGGER.warn("ReverseRCTMixin: efficiency check failed: {}",
                        t.getClass().getSimpleName());
            return base;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // COST APPLICATION
    // ═══════════════════════════════════════════════════════════════════

    public static void applyRctOutputCostAndFatigue(LivingEntity caster) {
        // Only server players are charged and fatigued; other casters, and every failure inside,
        // return silently.
        try {
            if (!(caster instanceof ServerPlayer))
                return;
            try {
                if (ReviveService.isDowned((ServerPlayer) caster))
                    return;
            } catch (Throwable ignored) {
            }

            ServerPlayer player = (ServerPlayer) caster;
            // The cost is computed before fatigue is lengthened below, so this use is priced by
            // the fatigue left over from earlier uses.
            double base = computeBaseRctCost(player);
            double adjusted = maybeApplyRctEfficiency(player, base);

            // A zero adjusted cost skips the deduction but still reaches the fatigue step.
            if (adjusted > 0) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(vars1 -> {
                            vars1.PlayerCursePower = Math.max(0.0, vars1.PlayerCursePower - adjusted);
                            try {
                                vars1.syncPlayerVariables(player);
                            } catch (Throwable ignored) {
                            }
                        });
            }

            // Fatigue application
            MobEffect fatigue = resolveFatigueEffect();
            // Cursed spirits pay the cost above but gain no fatigue; a fatigue effect that cannot
            // be resolved also ends the method here.
            if (fatigue == null || PlayerPersistentData.isCursedSpirit(player))
                return;

            // cur is 0 when the effect is absent, so the first use starts fatigue at the
            // configured rate.
            int cur = player.m_21023_(fatigue) ? player.m_21124_(fatigue).m_19557_() : 0;
            int rate = 20;
            try {
                // Falls back to 20 if the config cannot be read; a negative rate is treated as 0
                // below.
                rate = DordaLinConfigs.getTweaksRctFatigueRate();
            } catch (Throwable ignored) {
            }

            // Fatigue is capped at 6000: cur 5990 with rate 20 gives 6000.
            int next = Math.min(cur + Math.max(rate, 0), 6000);
            try {
                // Only a longer duration is applied. At or above the cap, next is 6000 and the
                // effect is removed and added again at 6000, which pulls any larger value back to
                // the cap. Below the cap with rate 0, nothing changes.
                if (next > cur) {
                    player.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                } else if (cur >= 6000) {
                    player.m_21195_(fatigue);
                    player.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds base minus adjusted cost back to a server player, but only when the PRESS_M persistent
     * flag is set or RctOutputService.canUseRctOutput allows it.
     */
    public static void maybeRefundRctEfficiencyAfterHostDrain(Entity caster) {
        try {
            if (!(caster instanceof ServerPlayer))
                return;
            boolean hostPress = false;
            try {
                // A failure reading the flag counts as not pressed, but the output check below can
                // still allow the refund.
                hostPress = caster.getPersistentData().m_128471_("PRESS_M");
            } catch (Throwable ignored) {
                hostPress = false;
            }
            try {
                hostPress = hostPress || RctOutputService.canUseRctOutput(caster);
            } catch (Throwable ignored) {
            }
            if (!hostPress)
                return;

            ServerPlayer player = (ServerPlayer) caster;
            double base = computeBaseRctCost(player);
            double adjusted = maybeApplyRctEfficiency(player, base);
            // Cursed spirits get adjusted equal to base and so no refund; base 10 with Six Eyes
            // level 0 refunds 9.0.
            double refund = base - adjusted;
            if (refund <= 0.0)
                return;

            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(vars2 -> {
                        // The refund never lifts curse power above PlayerCursePowerMAX.
                        vars2.PlayerCursePower = Math.min(vars2.PlayerCursePower + refund,
                                vars2.PlayerCursePowerMAX);
                        try {
                            vars2.syncPlayerVariables(caster);
                        } catch (Throwable ignored) {
                        }
                    });
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                DordaLinConstants.LOGGER.debug("ReverseRCTMixin: afterActiveTickConditionInvoke failed", t);
            else
                DordaLinConstants.LOGGER.warn("ReverseRCTMixin: afterActiveTickConditionInvoke failed: {}",
                        t.getClass().getSimpleName());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════

    private static MobEffect resolveFatigueEffect() {
        try {
            // Prefers the mod's registered holder and falls back to a registry lookup of
            // jujutsucraft:fatigue; returns null when both fail, which the fatigue step treats as
            // nothing to apply.
            MobEffect registered = JujutsucraftModMobEffects.FATIGUE.get();
            if (registered != null)
                return registered;
        } catch (Throwable ignored) {
        }

        try {
            return ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "fatigue"));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True only when the player has the dordalin choso advancement and PlayerCurseTechnique rounds
     * to 10. A missing capability falls back to a new PlayerVariables, and any failure gives
     * false.
     */
    private static boolean isChosoWithAddonAdvancement(ServerPlayer player) {
        if (player == null)
            return false;
        boolean hasAdv = hasAdvancement(player,
                ResourceLocation.fromNamespaceAndPath("dordalin", "choso_rct_efficiency_enhancement"));
        if (!hasAdv)
            return false;
        try {
            JujutsucraftModVariables.PlayerVariables hostVars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return Math.round(hostVars.PlayerCurseTechnique) == 10;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same check as for Choso, using the itadori advancement and technique 21.
     */
    private static boolean isItadoriWithAddonAdvancement(ServerPlayer player) {
        if (player == null)
            return false;
        boolean hasAdv = hasAdvancement(player,
                ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement"));
        if (!hasAdv)
            return false;
        try {
            JujutsucraftModVariables.PlayerVariables hostVars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return Math.round(hostVars.PlayerCurseTechnique) == 21;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * False when the player, its m_20194_ or the advancement is missing, or when the lookup
     * throws; otherwise it is the result of m_8193_ on the player's progress for that advancement.
     */
    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        try {
            if (player == null || player.m_20194_() == null)
                return false;
            Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
            return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable t) {
            return false;
        }
    }
}
