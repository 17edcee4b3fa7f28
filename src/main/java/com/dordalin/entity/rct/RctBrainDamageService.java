package com.dordalin.entity.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.AdvancementCacheService;
import com.dordalin.system.util.PlayerPersistentData;
import com.jujutsutweaks.system.util.HostPredicates;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles the special healing phase that reduces brain-damage effect duration.
 *
 * <p>RCT is not only a health-regeneration loop in this mod. It also has a cognitive
 * recovery component that reduces the remaining duration of {@code brain_damage}
 * while the player is actively reversing cursed technique. This service owns that
 * logic and the related gating rules such as cursed spirits, advancement requirements,
 * and brain-regeneration toggles.</p>
 */
public final class RctBrainDamageService {
    private static final double EPS = 1.0E-6D;
    private static final int BASE_DECREASE_PER_TICK = 20;

    private RctBrainDamageService() {
    }

    /**
     * Reduces the remaining brain-damage duration for a living body under RCT control.
     *
     * <p>The decrement is dynamic. Active RCT amplifier, current brain-damage amplifier,
     * and the player's RCT fatigue-duration state all shape how quickly the effect
     * expires. While brain damage remains, entities that are neither cursed spirits
     * nor technique 29 users also accumulate fatigue.</p>
     *
     * @param living entity currently using RCT
     */
    public static void reduceBrainDamageDurationDuringRct(LivingEntity living) {
        if (living == null) return;
        // Runs only on the logical server.
        if (living.m_9236_() == null || living.m_9236_().m_5776_()) return;

        try {
            // If the config lookup throws, the check falls through and regeneration is treated as
            // enabled.
            if (!DordaLinConfigs.isBrainRegenerationEnabled()) return;
        } catch (Throwable ignored) {
        }

        try {
            if (living.getPersistentData().m_128471_("CursedSpirit")) return;
        } catch (Throwable ignored) {
        }

        if (living instanceof ServerPlayer sp) {
            // The advancement gate applies only to server players. Other living entities skip it.
            if (!AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", "reverse_cursed_technique_2")) return;
        }

        final MobEffect reverse = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        final MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        if (reverse == null) return;

        // Active RCT follows the persisted PRESS_M / Auto-RCT contract.
        boolean allow = false;
        // For players, activity follows PRESS_M or Auto-RCT, not the presence of the effect. Other
        // entities need the reverse effect itself.
        if (living instanceof ServerPlayer sp) {
            boolean pressM = false;
            boolean autoRct = false;
            try { pressM = sp.getPersistentData().m_128471_("PRESS_M"); } catch (Throwable ignored) {}
            try { autoRct = PlayerPersistentData.getAutoRCT(sp); } catch (Throwable ignored) {}
            allow = pressM || autoRct;
        } else {
            try { allow = living.m_21023_(reverse); } catch (Throwable ignored) { allow = false; }
        }
        if (!allow) return;

        if (living instanceof ServerPlayer sp && !PlayerPersistentData.getBrainRegenerationEnabled(sp)) return;

        if (brain == null) return;

        MobEffectInstance inst = living.m_21124_(brain);
        if (inst == null) return;

        // Decrease scales with RCT amplifier and is slowed by fatigue and brain-damage amplifier.
        double fatigueMul = RctEffects.getFatigueMultiplierFromDuration(living);
        // Guards against dividing by zero or by a vanishing multiplier below.
        if (fatigueMul < EPS) fatigueMul = 1.0D;

        int rctAmp = 0;
        try {
            MobEffectInstance rInst = living.m_21124_(reverse);
            rctAmp = (rInst != null) ? Math.abs(rInst.m_19564_()) : 0;
        } catch (Throwable ignored) { rctAmp = 0; }
        double ampMul = 1.0D + rctAmp * 0.1D;

        double advMul = 1.0D;

        int effectAmp = 0;
        try { effectAmp = Math.max(inst.m_19564_(), 0); } catch (Throwable ignored) { effectAmp = 0; }

        // Worked example: 20 * 2 = 40. RCT amplifier 3 gives 40 * 1.3 = 52. Brain-damage amplifier
        // 1 halves that to 26. A fatigue multiplier of 2 then leaves 13 ticks removed.
        double raw = (BASE_DECREASE_PER_TICK * 2.0D) * advMul * ampMul;
        raw = raw / (1.0D + (double)effectAmp);

        // The 1e-9 bias keeps results like 12.9999999 from flooring to 12.
        int extraDecrease = (int)Math.floor((raw / fatigueMul) + 1.0E-9D);
        // At least one tick is removed per call, so recovery never stalls.
        if (extraDecrease < 1) extraDecrease = 1;

        int newDur = Math.max(inst.m_19557_() - extraDecrease, 0);
        int amp = inst.m_19564_();

        // Remove current effect and re-apply reduced duration (or nothing if zero).
        living.m_21195_(brain);
        if (living instanceof ServerPlayer sp2) {
            // The drain is charged on every reducing call, including the one that clears the
            // effect.
            RctUtil.subtractFromCursePowerChange(sp2, RctUtil.computeBaseRctDrain(sp2));
        }
        if (newDur > 0) {
            living.m_7292_(new MobEffectInstance(brain, newDur, amp, false, false));
            // While brain damage remains, entities other than cursed spirits and
            // technique 29 users accumulate fatigue.
            try {
                if (living.getPersistentData().m_128471_("CursedSpirit")) return;
                if (HostPredicates.isPlayerTechnique(living, 29)) return;
                MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
                if (fatigue == null) {
                    try {
                        ResourceLocation ft = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "fatigue");
                        fatigue = ForgeRegistries.MOB_EFFECTS.getValue(ft);
                    } catch (Throwable ignored2) { fatigue = null; }
                }
                if (fatigue != null) {
                    MobEffectInstance fInst = living.m_21124_(fatigue);
                    int current = (fInst != null) ? fInst.m_19557_() : 0;
                    int rate = BASE_DECREASE_PER_TICK;
                    try { rate = DordaLinConfigs.getTweaksRctFatigueRate(); } catch (Throwable ignored2) {}
                    // Fatigue is capped at 6000 ticks. A negative configured rate adds nothing,
                    // and the rate defaults to 20 if the config lookup fails.
                    int next = Math.min(current + Math.max(rate, 0), 6000);
                    try {
                        if (next > current) {
                            living.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                            return;
                        }
                        // Defensive path for saturated fatigue stacks.
                        if (current >= 6000) {
                            living.m_21195_(fatigue);
                            living.m_7292_(new MobEffectInstance(fatigue, next, 0, false, false));
                        }
                    } catch (Throwable ignored2) {
                    }
                }
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    /**
     * Applies an extra RCT cost while the player has brain damage.
     *
     * @param player server player under brain damage
     */
    public static void applyExtraCostIfBrainDamage(ServerPlayer player) {
        if (player == null) return;
        MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        if (brain == null) return;
        if (!player.m_21023_(brain)) return;
        RctUtil.subtractFromCursePowerChange(player, RctUtil.computeBaseRctDrain(player));
    }
}
