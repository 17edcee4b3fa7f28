/*
 * Keeps the Prayer Song tick from weakening entities the caster is friendly with, unless the
 * caster has marked that entity as an attack target. Injections at the head and return of execute
 * stash the caster and server level in thread-locals, because the addEffect redirects only receive
 * the target and the effect. Both redirects funnel into shouldApplyWeakness. It consults
 * AttackTargetSavedData first and then a chain of friendliness checks before applying the effect.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.world.saveddata.AttackTargetSavedData;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.PrayerSongOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PrayerSongOnEffectActiveTickProcedure.class, remap = false)
public class PrayerSongOnEffectActiveTickProcedureMixin {

    /**
     * Set at the start of each execute call and removed when it returns, so they hold values only
     * while the redirected calls inside that call run; LEVEL stays null for non-server worlds,
     * which turns the filtering off.
     */
    private static final ThreadLocal<Entity> CASTER = new ThreadLocal<>();
    private static final ThreadLocal<ServerLevel> LEVEL = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$storeContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CASTER.set(entity);
        if (world instanceof ServerLevel sl) {
            LEVEL.set(sl);
        } else {
            LEVEL.set(null);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$clearContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CASTER.remove();
        LEVEL.remove();
    }

    /**
     * Two redirects target the same addEffect call under its two possible method names, and
     * require = 0 lets whichever one does not match fail silently. Every addEffect call in execute
     * goes through here, not only weakness.
     */
    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
        remap = false,
        require = 0
    )
    private static boolean jja$skipWeaknessForFriendlyObf(LivingEntity living, MobEffectInstance instance) {
        return shouldApplyWeakness(living, instance);
    }

    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
        remap = true,
        require = 0
    )
    private static boolean jja$skipWeaknessForFriendlyNamed(LivingEntity living, MobEffectInstance instance) {
        return shouldApplyWeakness(living, instance);
    }

    private static boolean shouldApplyWeakness(LivingEntity living, MobEffectInstance instance) {
        return PrayerSongOnEffectActiveTickProcedureHookService.shouldApplyWeakness(living, instance);
    }

    private static boolean isNotHostileToCaster(Entity caster, Entity target) {
        return PrayerSongOnEffectActiveTickProcedureHookService.isNotHostileToCaster(caster, target);
    }

    private static final class PrayerSongOnEffectActiveTickProcedureHookService {
        /**
         * A null entity gets nothing and reports false. Only the one effect compared here is
         * filtered, and all others are applied normally. An explicitly targeted entity always
         * receives it. An untargeted one is spared if it is a player or passes
         * isNotHostileToCaster. Missing caster or level context falls back to applying.
         */
        public static boolean shouldApplyWeakness(LivingEntity living, MobEffectInstance instance) {
            if (living == null) return false;
            if (instance != null && instance.m_19544_() == MobEffects.f_19613_) {
                Entity caster = CASTER.get();
                ServerLevel level = LEVEL.get();
                if (caster != null && level != null) {
                    boolean isTargeted = AttackTargetSavedData.get(level)
                            .isTargetedBy(caster.m_20148_(), living.m_20148_());
                    if (!isTargeted) {
                        if (living instanceof Player) {
                            return false;
                        }

                        if (isNotHostileToCaster(caster, living)) {
                            return false;
                        }
                    }
                }
            }
            return living.m_7292_(instance);
        }

        /**
         * Checks run in order and stop at the first match. The target counts as not hostile if it
         * is the caster itself, or if its OWNER_UUID string equals the caster's UUID. It also
         * counts if it is an ownable entity owned by the caster, shares the same nonzero
         * friend_num, or is a player on the same non-null team as a player caster. Any lookup that
         * throws counts as no match.
         */
        public static boolean isNotHostileToCaster(Entity caster, Entity target) {
            if (caster == null || target == null) return false;

            if (caster.m_20148_().equals(target.m_20148_())) return true;

            try {
                if (target.getPersistentData().m_128441_("OWNER_UUID")) {
                    String ownerUuidStr = target.getPersistentData().m_128461_("OWNER_UUID");
                    if (caster.m_20148_().toString().equals(ownerUuidStr)) return true;
                }
            } catch (Throwable ignored) {
            }

            if (target instanceof OwnableEntity ownable) {
                try {
                    UUID owner = ownable.m_21805_();
                    if (owner != null && owner.equals(caster.m_20148_())) return true;
                } catch (Throwable ignored) {
                }
            }

            try {
                double casterFriendNum = caster.getPersistentData().m_128459_("friend_num");
                double targetFriendNum = target.getPersistentData().m_128459_("friend_num");
                // A friend_num of 0 means unset, so two entities both at 0 are not treated as
                // allies; for example, 3.0 and 3.0 match, but 0.0 and 0.0 do not.
                if (casterFriendNum != 0 && targetFriendNum != 0 && Double.compare(casterFriendNum, targetFriendNum) == 0)
                    return true;
            } catch (Throwable ignored) {
            }

            if (caster instanceof Player cp && target instanceof Player tp) {
                try {
                    if (cp.m_5647_() == null)
                        return false;
                    // Teams are compared by reference, and a caster with no team never matches,
                    // even when the target also has none.
                    return cp.m_5647_() == tp.m_5647_();
                } catch (Throwable ignored) {
                    return false;
                }
            }

            return false;
        }
    }
}
