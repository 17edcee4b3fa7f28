/*
 * Wraps the stun tick procedure so three of its side effects are suppressed while an entity has
 * Jackpot, has auto RCT enabled, or is forming a domain. The head injection records the stunned
 * entity in a thread-local, and the return injection clears it, because the tag-write redirect
 * only sees the tag, key and value. The three redirects share one guard built from hasJackpot,
 * hasAutoRct and isDomainExpansionForming. Otherwise they forward to the original call unchanged.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.StunOnEffectActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevents certain side effects of stun during jackpot, auto RCT or domain expansion forming:
 * 1. Resetting skill to -1000
 * 2. Calling ResetCounterProcedure
 * 3. Applying CURSED_TECHNIQUE effect
 */
@Mixin(value = StunOnEffectActiveTickProcedure.class, remap = false)
public class StunOnEffectActiveTickProcedureMixin {

    /**
     * Holds the entity for the duration of one execute call, so the tag redirect can tell whose
     * tag is being written.
     */
    private static final ThreadLocal<Entity> STUN_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void dordalin$storeEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        STUN_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void dordalin$clearEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        STUN_ENTITY.remove();
    }

    private static boolean hasAutoRct(Entity entity) {
        return StunOnEffectActiveTickProcedureHookService.hasAutoRct(entity);
    }

    private static boolean isDomainExpansionForming(Entity entity) {
        return StunOnEffectActiveTickProcedureHookService.isDomainExpansionForming(entity);
    }

    /**
     * Every double write to a tag in execute passes through here. Only the exact pair of key skill
     * and value -1000 is ever dropped, so writing skill = 5 or cnt = -1000 always goes ahead.
     * Without a stored entity the write always proceeds.
     */
    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V"),
        remap = false,
        require = 0
    )
    private static void dordalin$skipSkillResetDuringJackpot(CompoundTag tag, String key, double value) {
        Entity entity = STUN_ENTITY.get();
        if (entity != null && "skill".equals(key) && Double.compare(value, -1000.0) == 0) {
            if (hasJackpot(entity) || hasAutoRct(entity) || isDomainExpansionForming(entity)) {
                return;
            }
        }
        tag.m_128347_(key, value);
    }

    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/ResetCounterProcedure;execute(Lnet/minecraft/world/entity/Entity;)V"),
        remap = false,
        require = 0
    )
    private static void dordalin$skipResetCounterDuringJackpot(Entity entity) {
        // A null entity is still forwarded to ResetCounterProcedure, just as the original call
        // would pass it.
        if (entity != null && (hasJackpot(entity) || hasAutoRct(entity) || isDomainExpansionForming(entity))) {
            return;
        }
        ResetCounterProcedure.execute(entity);
    }

    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
        remap = false,
        require = 0
    )
    private static boolean dordalin$skipCursedTechniqueDuringJackpot(LivingEntity living, MobEffectInstance instance) {
        // Only the CURSED_TECHNIQUE effect is ever blocked, and the method returns false as if the
        // effect had not been applied. A failure while checking falls back to applying. A null
        // entity or effect is not forwarded and reports false.
        if (living != null && instance != null) {
            try {
                MobEffect effect = instance.m_19544_();
                if (effect == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) {
                    if (hasJackpot(living) || hasAutoRct(living) || isDomainExpansionForming(living)) {
                        return false;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return living != null && instance != null && living.m_7292_(instance);
    }

    private static boolean hasJackpot(Entity entity) {
        return StunOnEffectActiveTickProcedureHookService.hasJackpot(entity);
    }

    private static final class StunOnEffectActiveTickProcedureHookService {
        public static boolean hasAutoRct(Entity entity) {
            // Only server players carry the auto RCT setting; other entities, and any lookup that
            // throws, count as off.
            if (entity instanceof ServerPlayer sp) {
                try {
                    return PlayerPersistentData.getAutoRCT(sp);
                } catch (Throwable ignored) {
                    return false;
                }
            }
            return false;
        }

        public static boolean isDomainExpansionForming(Entity entity) {
            if (entity == null) return false;
            try {
                CompoundTag tag = entity.getPersistentData();
                // A positive cnt2 or cnt3 counter in persistent data, or an active
                // DOMAIN_EXPANSION effect on a living entity, counts as forming; for example, cnt2
                // = 0 with cnt3 = 1 is forming. Any exception reads as not forming.
                if (tag.m_128459_("cnt2") > 0) return true;
                if (tag.m_128459_("cnt3") > 0) return true;
                try {
                    MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                    if (domain != null && entity instanceof LivingEntity lv && lv.m_21023_(domain)) return true;
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        public static boolean hasJackpot(Entity entity) {
            // Non-living entities never count as having Jackpot, and a failed effect lookup reads
            // as absent.
            if (entity instanceof LivingEntity living) {
                try {
                    return living.m_21023_(JujutsucraftModMobEffects.JACKPOT.get());
                } catch (Throwable ignored) {
                }
            }
            return false;
        }
    }
}
