/*
 * Adds costs to the Infinity effect's active tick and turns off the procedure's own duration-based
 * drain for a player who is Gojo without Six Eyes. On the server, the HEAD hook runs its checks in
 * order: a living entity, Infinity present, no NEUTRALIZATION, a simple domain amplifier of 0, and
 * ActiveTickConditionProcedure passing. Only after all of them does it drain cursed power or apply
 * Brain Damage to players. The redirect returns 0 from every m_19557_ call inside execute for such
 * players, and leaves the value as it is for everyone else.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.ct.GojoSixEyesService;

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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InfinityActiveTickProcedure.class, remap = false)
public class InfinityActiveTickProcedureMixin {
    /**
     * This amount is subtracted from PlayerCursePowerChange on every execute call that passes all
     * the guards.
     */
    private static final double NO_SIX_EYES_INFINITY_DRAIN_PER_TICK = 8.0D;

    @Inject(method = "execute", at = @At(value = "HEAD"))
    private static void dordalin$applyBrainDamageWhileInfinityActive(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // The hook only runs on a Level where m_5776_ is false, and only for living entities.
        if (!(world instanceof Level level) || level.m_5776_()) return;
        if (!(entity instanceof LivingEntity living)) return;

        // Computed once up front and reused by both the drain branch and the Brain Damage branch.
        boolean noSixEyesGojo = entity instanceof Player player && GojoSixEyesService.isGojoWithoutSixEyes(player);

        MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
        if (!living.m_21023_(infinity)) return;
        if (living.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) return;

        // A missing simple domain counts as amplifier 0. An amplifier of 0 still lets the hook
        // continue; 1 or more stops it.
        MobEffectInstance simpleDomain = living.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        int simpleDomainAmplifier = simpleDomain != null ? simpleDomain.m_19564_() : 0;
        if (simpleDomainAmplifier > 0) return;

        if (!ActiveTickConditionProcedure.execute(entity)) return;

        if (noSixEyesGojo && entity instanceof Player player) {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(given -> {
                JujutsucraftModVariables.PlayerVariables capability = given;
                // The change is synced right after the subtraction so that the player's variables
                // reflect the drain.
                capability.PlayerCursePowerChange -= NO_SIX_EYES_INFINITY_DRAIN_PER_TICK;
                capability.syncPlayerVariables(player);
            });
        }

        if (!(entity instanceof Player)) return;
        // Other players are affected only when f_19797_ is a multiple of 5 (for example 15 passes,
        // 12 returns). Gojo without Six Eyes is affected on every call.
        if (!noSixEyesGojo && (entity.f_19797_ % 5) != 0) return;

        MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        MobEffectInstance existing = living.m_21124_(brainDamage);

        if (noSixEyesGojo) {
            // Example: an existing duration of 40 becomes 60. The amplifier is kept, with any
            // negative value raised to 0.
            int duration = (existing != null ? existing.m_19557_() : 0) + 20;
            int amplifier = existing != null ? Math.max(existing.m_19564_(), 0) : 0;
            living.m_7292_(new MobEffectInstance(brainDamage, duration, amplifier, false, false, false));
            return;
        }

        // Other players get the escalating Brain Damage every 5 ticks.
        if (existing != null && existing.m_19557_() >= 6020) {
            // Once the existing duration reaches 6020, the amplifier goes up by one with a 20-tick
            // duration. From amplifier 3, nextAmp is 4 and nothing is applied.
            int currentAmp = Math.max(existing.m_19564_(), 0);
            int nextAmp = currentAmp + 1;
            if (nextAmp < 4) {
                living.m_7292_(new MobEffectInstance(brainDamage, 20, nextAmp, false, false, false));
            }
        } else {
            // Below 6020, each qualifying call adds 4 ticks at amplifier 0. For example, 100
            // becomes 104, and with no existing effect the duration is 4.
            int duration = (existing != null ? existing.m_19557_() : 0) + 4;
            living.m_7292_(new MobEffectInstance(brainDamage, duration, 0, false, false, false));
        }
    }

    /**
     * Replaces every m_19557_ call inside execute, not only the one used for drain.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/effect/MobEffectInstance;m_19557_()I"),
            remap = false,
            require = 0
    )
    private static int dordalin$disableLegacyInfinityDrainForNoSixEyesGojo(
            MobEffectInstance instance,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // Checked on every call, so a change in Six Eyes status takes effect on the next tick.
        if (entity instanceof Player player && GojoSixEyesService.isGojoWithoutSixEyes(player)) {
            return 0;
        }
        return instance.m_19557_();
    }
}
