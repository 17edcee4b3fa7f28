/*
 * Shortens an entity's brain-damage effect while it uses reverse cursed technique, on the server
 * side only, and charges extra RCT upkeep through RctCostService.
 * reduceBrainDamageDurationDuringRct passes a chain of gates first: the config toggle, the
 * cursed-spirit flag, the advancement for players, RCT activation, the per-player toggle and the
 * effect being present. It then computes a reduction from the RCT and brain-damage amplifiers and
 * the fatigue multiplier from RctEffects. It replaces the effect with a shorter copy and, unless
 * excluded, extends fatigue. applyExtraCostIfBrainDamage is a separate entry point that only
 * charges the extra cost.
 */
package com.dordalin.logic.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.AdvancementCacheService;
import com.dordalin.util.PlayerPersistentData;
import com.jujutsutweaks.utils.HostPredicates;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles brain-damage duration reduction during Reverse Cursed Technique.
 *
 * <h3>Side effects</h3>
 * <ul>
 *   <li>Applies one extra cycle of RCT upkeep cost via {@link RctCostService}.</li>
 *   <li>When shortened brain-damage reaches {@code 0} ticks, the effect
 *       is removed and not replaced with a clipped remainder.</li>
 * </ul>
 */
public final class RctBrainDamageService {

    private RctBrainDamageService() {}

    private static final double EPS = 1.0e-6D;
    /**
     * Default fatigue increment per call, used when the configured rate lookup throws.
     */
    private static final int BASE_DECREASE_PER_TICK = 20;

    /**
     * Reduces brain damage duration during RCT, starting from a base of 40 ticks.
     *
     * <p>The effective reduction is scaled by:
     * <ul>
     *   <li>fatigue duration multiplier (via {@link RctEffects#getFatigueMultiplierFromDuration}),</li>
     *   <li>the RCT amplifier on the entity,</li>
     *   <li>the brain damage amplifier (divides the reduction).</li>
     * </ul>
     * One additional RCT upkeep cycle is applied for players whenever brain damage is
     * affected.
     */
    public static void reduceBrainDamageDurationDuringRct(LivingEntity living) {
        if (living == null) {
            return;
        }
        // Returns when the level is missing or client-side, so only the server changes effects.
        if ((living.m_9236_() == null) || living.m_9236_().m_5776_()) {
            return;
        }

        try {
            // A config lookup that throws is treated as enabled, and processing continues.
            if (!DordaLinConfigs.isBrainRegenerationEnabled()) {
                return;
            }
        } catch (Throwable ignored) {
            // undefined config — treat as enabled
        }

        try {
            if (living.getPersistentData().m_128471_("CursedSpirit")) {
                return;
            }
        } catch (Throwable ignored) {}

        // Players need the advancement; other entities skip this gate.
        if (
                (living instanceof ServerPlayer)
                        && !AdvancementCacheService.hasAdvancement(
                        (ServerPlayer)living, "jujutsucraft","reverse_cursed_technique_2"
                )
        ) {
            return;
        }

        MobEffect reverse = (MobEffect) JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        MobEffect brain   = (MobEffect) JujutsucraftModMobEffects.BRAIN_DAMAGE.get();

        if (reverse == null) {
            return;
        }

        boolean allow = false;
        // Players count as using RCT when the PRESS_M flag or auto-RCT is set, without needing the
        // RCT effect itself. Other entities must carry the RCT effect. Each read that fails falls
        // back to false.
        if (living instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) living;
            boolean pressM   = false;
            boolean autoRct  = false;
            try {
                pressM = p.getPersistentData().m_128471_("PRESS_M");
            } catch (Throwable ignored) {}
            try {
                autoRct = PlayerPersistentData.getAutoRCT(p);
            } catch (Throwable ignored) {}
            allow = pressM || autoRct;
        } else {
            try {
                allow = living.m_21023_(reverse);
            } catch (Throwable ignored) {
                allow = false;
            }
        }
        if (!allow) {
            return;
        }

        // The per-player brain-regeneration toggle defaults to enabled, so only an explicitly
        // stored false stops here.
        if (
                (living instanceof ServerPlayer)
                        && !PlayerPersistentData.getBrainRegenerationEnabled((ServerPlayer) living)
        ) {
            return;
        }

        MobEffect targetEffect = brain;
        if (targetEffect == null) {
            return;
        }

        MobEffectInstance targetInst = living.m_21124_(targetEffect);
        if (targetInst == null) {
            return;
        }

        // A multiplier near zero is replaced by 1.0 so that the later division stays finite.
        double fatigueMul = RctEffects.getFatigueMultiplierFromDuration(living);
        if (fatigueMul < EPS) {
            fatigueMul = 1.0D;
        }

        int rctAmp = 0;
        try {
            final MobEffectInstance ri = living.m_21124_(reverse);
            rctAmp = ri != null ? Math.abs(ri.m_19564_()) : 0;
        } catch (Throwable ignored) {
            rctAmp = 0;
        }
        // Each RCT amplifier level adds 10%, so amplifier 2 gives 1.2.
        double ampMul = 1.0D + (rctAmp * 0.10D);

        double advMul = 1.0D;

        int effectAmp = 0;
        try {
            effectAmp = Math.max(targetInst.m_19564_(), 0);
        } catch (Throwable ignored) {
            effectAmp = 0;
        }

        // Example: RCT amplifier 2 and brain-damage amplifier 1 give 40 × 1.2 / 2 = 24. With a
        // fatigue multiplier of 2 the reduction is 12 ticks, so a 100-tick effect becomes 88. The
        // tiny epsilon keeps a quotient just under a whole number from flooring one tick low, and
        // the minimum of 1 means every call makes progress.
        double raw       = 40.0D * advMul * ampMul;
        raw             /= (1.0D + effectAmp);
        int extraDecrease = (int) Math.floor((raw / fatigueMul) + 1.0e-9D);
        if (extraDecrease < 1) {
            extraDecrease = 1;
        }

        int newDur = Math.max(targetInst.m_19557_() - extraDecrease, 0);
        int amp    = targetInst.m_19564_();

        // The old instance is removed first so the shorter one added below replaces it rather than
        // combining with it. The amplifier is kept. When newDur is 0, nothing is re-added and the
        // effect ends.
        living.m_21195_(targetEffect);

        if (living instanceof ServerPlayer) {
            // The extra upkeep is charged whenever the effect was shortened, including when it ran
            // out.
            RctCostService.applyExtraRctCost((ServerPlayer) living, 1);
        }

        if (newDur > 0) {
            living.m_7292_(new MobEffectInstance(targetEffect, newDur, amp, false, false));
            try {
                if (living.getPersistentData().m_128471_("CursedSpirit")) {
                    return;
                }
                // Fatigue is skipped for cursed spirits and for entities that
                // HostPredicates.isPlayerTechnique reports for 29.0.
                if (!HostPredicates.isPlayerTechnique(living, 29.0D)) {
                    MobEffect fatigue = (MobEffect)
                            JujutsucraftModMobEffects.FATIGUE.get();
                    if (fatigue == null) {
                        try {
                            // If the registry object yields null, the effect is looked up by its
                            // registry name instead.
                            final ResourceLocation loc = ResourceLocation
                                    .fromNamespaceAndPath("jujutsucraft", "fatigue");
                            fatigue = (MobEffect) ForgeRegistries.MOB_EFFECTS.getValue(loc);
                        } catch (Throwable ignored) {}
                    }
                    if (fatigue != null) {
                        final MobEffectInstance fatigueInst = living.m_21124_(fatigue);
                        final int current = fatigueInst != null ? fatigueInst.m_19557_() : 0;
                        int rate = (int) BASE_DECREASE_PER_TICK;
                        try {
                            rate = DordaLinConfigs.getTweaksRctFatigueRate();
                        } catch (Throwable ignored) {}
                        // Fatigue grows by the rate on each call and is capped at 6000 ticks; a
                        // negative rate counts as 0. Example: 5990 plus 20 gives 6000.
                        int next = Math.min(current + Math.max(rate, 0), 6000);
                        try {
                            if (next > current) {
                                living.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                            } else if (current >= 6000) {
                                living.m_21195_(fatigue);
                                living.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * If the player already has {@code brain_damage}, apply one additional
     * cycle of RCT upkeep cost.
     */
    public static void applyExtraCostIfBrainDamage(ServerPlayer player) {
        if (player == null) {
            return;
        }
        final MobEffect brain = (MobEffect) JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        // Charges one extra upkeep cycle only while brain damage is active; no duration changes
        // here.
        if ((brain != null) && player.m_21023_(brain)) {
            RctCostService.applyExtraRctCost(player, 1);
        }
    }
}
