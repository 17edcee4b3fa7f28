/*
 * Adds two hooks to the Infinity tick procedure. At HEAD it grows a BRAIN_DAMAGE effect on a
 * living entity holding INFINITY_EFFECT; at TAIL it subtracts extra PlayerCursePowerChange from
 * players that GojoSixEyesService reports as Gojo without Six Eyes. Both hooks return early when
 * level.m_5776_() is true or ActiveTickConditionProcedure fails, and both rely on the same
 * Infinity effect being present.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure;
import net.mcreator.jujutsucraft.procedures.InfinityActiveTickProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InfinityActiveTickProcedure.class, remap = false)
public class InfinityActiveTickProcedureMixin {

    /**
     * While Infinity is active (and not neutralized or suppressed by simple domain),
     * ramps brain damage on the user. Gojo without Six Eyes gets it every tick with a
     * larger duration increase; everyone else every 5 ticks.
     */
    @Inject(method = "execute", at = @At("HEAD"))
    private static void dordalin$applyBrainDamageWhileInfinityActive(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(world instanceof Level level) || level.m_5776_() || !(entity instanceof LivingEntity living)) {
            return;
        }
        // Computed before the Infinity checks, but it is used only after they pass, to pick
        // between the every-tick and every-5-ticks paths.
        boolean noSixEyesGojo = entity instanceof Player player && GojoSixEyesService.isGojoWithoutSixEyes(player);

        MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
        if (!living.m_21023_(infinity)) {
            return;
        }
        if (living.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) {
            return;
        }

        var simpleDomain = living.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        // A missing simple-domain effect counts as amplifier 0, and amplifier 0 does not suppress;
        // only an amplifier of 1 or more stops the ramp.
        int simpleDomainAmplifier = simpleDomain != null ? simpleDomain.m_19564_() : 0;
        if (simpleDomainAmplifier > 0) {
            return;
        }

        if (!ActiveTickConditionProcedure.execute(entity)) {
            return;
        }
        // Other entities act only when entity.f_19797_ is divisible by 5. Example: 100 runs and
        // 101 returns.
        if (!noSixEyesGojo && entity.f_19797_ % 5 != 0) {
            return;
        }

        MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        var existing = living.m_21124_(brainDamage);
        if (noSixEyesGojo) {
            // Example: an existing duration of 40 becomes 120. The amplifier is kept, with
            // negatives clamped to 0, and this path has no duration cap.
            int duration = (existing != null ? existing.m_19557_() : 0) + 80;
            int amplifier = existing != null ? Math.max(existing.m_19564_(), 0) : 0;
            living.m_7292_(new MobEffectInstance(brainDamage, duration, amplifier, false, false, false));
            return;
        }

        // At 6020 or more, this path requests a 20-tick effect at the next amplifier. Example:
        // amplifier 2 leads to 3, while amplifier 3 would give 4, which is skipped, so nothing is
        // applied.
        if (existing != null && existing.m_19557_() >= 6020) {
            int currentAmp = Math.max(existing.m_19564_(), 0);
            int nextAmp = currentAmp + 1;
            if (nextAmp < 4) {
                living.m_7292_(new MobEffectInstance(brainDamage, 20, nextAmp, false, false, false));
            }
            return;
        }

        // Below the threshold, 4 ticks are added at amplifier 0. Example: with no existing effect,
        // the first application lasts 4 ticks.
        int duration = (existing != null ? existing.m_19557_() : 0) + 4;
        living.m_7292_(new MobEffectInstance(brainDamage, duration, 0, false, false, false));
    }

    /**
     * Gojo without Six Eyes pays an extra CE drain every tick while Infinity is active.
     * On ticks where the host drain is applied (no Six Eyes effect), the extra drain is
     * reduced by that amount.
     */
    @Inject(method = "execute", at = @At("TAIL"))
    private static void dordalin$applyNoSixEyesInfinityCeDrain(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(world instanceof Level level) || level.m_5776_() || !(entity instanceof Player player)) {
            return;
        }
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) {
            return;
        }
        MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
        if (infinity == null || !player.m_21023_(infinity)) {
            return;
        }
        if (!ActiveTickConditionProcedure.execute(player)) {
            return;
        }

        // 20 extra per tick is the base surcharge, before accounting for the host's own drain.
        double additionalDrain = 20.0D;
        MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
        var infinityEffect = player.m_21124_(infinity);
        int infinityDuration = infinityEffect != null ? infinityEffect.m_19557_() : 0;
        // The host drain is assumed on ticks without SIX_EYES where the Infinity duration ends in
        // 5. Example: a duration of 35 gives an extra drain of 18, while 34 gives 20.
        boolean hostDrainApplied = (sixEyes == null || !player.m_21023_(sixEyes)) && (infinityDuration % 10 == 5);
        if (hostDrainApplied) {
            // Host drain already applied on this tick.
            additionalDrain -= 2.0D;
        }
        if (additionalDrain <= 0.0D) {
            return;
        }
        // Copied into an effectively final local so that the lambda can capture it.
        double drain = additionalDrain;
        // If the capability is absent, nothing is drained. Otherwise the change is synced to the
        // player right after it is applied.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
            vars.PlayerCursePowerChange -= drain;
            vars.syncPlayerVariables(player);
        });
    }
}
