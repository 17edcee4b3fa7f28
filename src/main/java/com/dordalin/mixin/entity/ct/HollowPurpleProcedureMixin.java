/*
 * Changes the Hollow Purple procedure in two modes. When the caster owns an emitter in
 * HollowPurpleSeedService, a HEAD injection cancels the original and runs its own charge, chant
 * and detonation timeline over counters kept in the caster's persistent data. Otherwise the
 * original runs with its timing literals rescaled through ZoneChargeUtils, and with its effect,
 * sneak, spawn and particle calls redirected. The spawned PurpleEntity is placed in front of the
 * caster and sized from an effect level on the caster. The HEAD hook stores the zone divisor and
 * caster in thread locals, which the RETURN hook clears.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.HollowPurpleProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HollowPurpleProcedure.class, remap = false)
public class HollowPurpleProcedureMixin {

    /**
     * Persistent-data key on the spawned purple entity that holds the size multiplier applied at
     * spawn.
     */
    private static final String PURPLE_SIZE_SCALE_KEY = "PurpleSizeScale";
    /**
     * Persistent-data flag on the caster. When it is set, sneak checks report true and the purple
     * spawns at the procedure's own coordinates instead of in front of the caster.
     */
    private static final String FORCE_EXPLODE_KEY = "jjaddon_force_explode";
    /**
     * Per-thread zone charge divisor for the current execute call. It is set at HEAD and removed
     * at RETURN, or by hand when HEAD cancels.
     */
    private static final ThreadLocal<Double> jja$currentZoneDivisor = new ThreadLocal<>();
    /**
     * Per-thread caster of the current execute call, with the same lifetime as the divisor above.
     */
    private static final ThreadLocal<Entity> jja$currentEntity = new ThreadLocal<>();

    /**
     * Runs before the original on every call and records the context first. It takes over the
     * whole tick only on the server and only when the caster owns a seed emitter.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$handleSeedModeAndContext(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {
        // A null entity leaves both thread locals unset, and the original runs unchanged.
        if (entity == null) return;

        jja$currentEntity.set(entity);

        // Non-living entities keep a divisor of 1.0, so their thresholds stay at 19, 20 and 40.
        double zoneDivisor = 1.0;
        if (entity instanceof LivingEntity livingEntity) {
            zoneDivisor = ZoneChargeUtils.getZoneChargeDivisor(livingEntity);
        }
        jja$currentZoneDivisor.set(zoneDivisor);

        // The context stays set on these early returns; the RETURN hook clears it once the
        // original body finishes.
        if (world.m_5776_()) return;
        if (!HollowPurpleSeedService.instance().hasEmitterForOwner(entity)) return;

        // Cancelling at HEAD returns before the original body, so the RETURN hook does not run and
        // the thread locals are cleared here by hand.
        ci.cancel();
        jja$currentZoneDivisor.remove();
        jja$currentEntity.remove();

        // cnt1 counts calls since the technique started, and each taken-over call advances it by
        // one.
        double cnt1 = entity.getPersistentData().m_128459_("cnt1") + 1.0;
        entity.getPersistentData().m_128347_("cnt1", cnt1);

        // The thresholds shrink with the zone divisor. For example, a divisor of 2 gives a charge
        // start at 9.5, a charge end at 10 and a skill end at 20 counted calls.
        double chargeStartThreshold = 19.0 / zoneDivisor;
        double chargeEndThreshold = 20.0 / zoneDivisor;
        double skillEndThreshold = 40.0 / zoneDivisor;

        if (entity instanceof LivingEntity livingEntity1 && !livingEntity1.m_9236_().m_5776_()) {
            // Re-applies COOLDOWN_TIME on each call for the stored COOLDOWN_TICKS length,
            // non-ambient and hidden; a lookup error is ignored.
            int cooldownTicks = (int) entity.getPersistentData().m_128459_("COOLDOWN_TICKS");
            if (cooldownTicks > 0) {
                try {
                    var cooldownEffect = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
                    livingEntity1.m_7292_(new MobEffectInstance(cooldownEffect, cooldownTicks, 0, false, false));
                } catch (Throwable ignored) {
                }
            }
        }
        if (entity instanceof LivingEntity livingEntity2 && !livingEntity2.m_9236_().m_5776_()) {
            // The caster carries MobEffects.f_19597_ at amplifier 9 for 15 ticks, renewed on every
            // call while the emitter exists.
            livingEntity2.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 9, false, false));
        }

        if (cnt1 >= chargeStartThreshold) {
            // Holding PRESS_Z keeps charging; releasing it ends the technique in the else branch.
            boolean pressZ = entity.getPersistentData().m_128471_("PRESS_Z");

            if (pressZ) {
                // Pinning cnt1 to the start threshold means the next increment lands at threshold
                // plus one, so later calls stay in this branch while PRESS_Z is held.
                entity.getPersistentData().m_128347_("cnt1", chargeStartThreshold);

                if (entity instanceof LivingEntity livingEntity3 && !livingEntity3.m_9236_().m_5776_()) {
                    livingEntity3.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 9, 5, false, false));
                }

                double cnt5 = entity.getPersistentData().m_128459_("cnt5");
                double cnt6 = entity.getPersistentData().m_128459_("cnt6");

                // cnt5 counts calls between chant lines, and cnt6 counts lines sent, with at most
                // four. With a divisor of 1, cnt5 must exceed 20, so a line goes out on every 21st
                // held call.
                if (cnt6 < 4.0) {
                    cnt5 += 1.0;
                    entity.getPersistentData().m_128347_("cnt5", cnt5);

                    double chantThreshold = 20.0 / zoneDivisor;

                    if (cnt5 > chantThreshold) {
                        entity.getPersistentData().m_128347_("cnt5", 0.0);
                        cnt6 += 1.0;
                        entity.getPersistentData().m_128347_("cnt6", cnt6);

                        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
                            try {
                                // The key ends in the new cnt6, so lines one to four use keys
                                // ending in purple1 to purple4. The text is sent bold to chat
                                // rather than the action bar, and a failure only skips the
                                // message.
                                String chantKey = "chant.jujutsucraft.purple" + Math.round(cnt6);
                                player.m_5661_(Component.m_237113_("§l\"" + Component.m_237115_(chantKey).getString() + "\""), false);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                // After the fourth line, cnt6 jumps to 6, which the sneak redirect below treats as
                // not sneaking.
                if (cnt6 >= 4.0 && cnt6 < 6.0) {
                    entity.getPersistentData().m_128347_("cnt6", 6.0);
                }

            } else {
                // On release, the emitter detonates only if four chant lines were reached. skill
                // is reset to 0 either way, which ends the technique.
                double cnt6 = entity.getPersistentData().m_128459_("cnt6");

                if (cnt6 >= 4.0) {
                    HollowPurpleSeedService.instance().detonateEmitterForOwner(entity);
                }
                entity.getPersistentData().m_128347_("skill", 0.0);
            }

        } else if (cnt1 > chargeEndThreshold) {
            double cnt6 = entity.getPersistentData().m_128459_("cnt6");

            // cnt2 acts as a one-shot latch: once it is set to 1, this detonation is not repeated.
            if (cnt6 >= 4.0 && entity.getPersistentData().m_128459_("cnt2") == 0.0) {
                entity.getPersistentData().m_128347_("cnt2", 1.0);
                HollowPurpleSeedService.instance().detonateEmitterForOwner(entity);
            }

            // Past the skill end threshold, the technique is cleared by resetting skill.
            if (cnt1 > skillEndThreshold) {
                entity.getPersistentData().m_128347_("skill", 0.0);
            }
        }
    }

    /**
     * Clears the per-call context after the original body returns normally.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanupContext(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {
        jja$currentZoneDivisor.remove();
        jja$currentEntity.remove();
    }

    /**
     * Each of the four literal hooks below rescales one occurrence of 20.0 or 19.0 in the original
     * execute through ZoneChargeUtils.getAdjustedThreshold, using the caster passed to execute.
     * The ordinal picks which occurrence is changed, and non-living casters keep the literal.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 20.0, ordinal = 0),
            remap = false
    )
    private static double jja$modifyPurpleChargeThreshold0(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }

    /**
     * require = 0 lets this hook match nothing without failing the mixin.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 20.0, ordinal = 3),
            remap = false,
            require = 0
    )
    private static double jja$modifyPurpleChantThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }

    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 19.0, ordinal = 0),
            remap = false
    )
    private static double jja$modifyPurpleChargeStart(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }

    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 19.0, ordinal = 1),
            remap = false
    )
    private static double jja$modifyPurpleChargeSet(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }

    /**
     * Stands in for every effect check in execute. A ServerPlayer flagged jjaddon_passive_purple
     * is reported as lacking COOLDOWN_TIME and UNSTABLE, so those checks pass. All other effects
     * and entities get the real answer.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$bypassCooldownForPassive(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
        if (entity instanceof ServerPlayer player) {
            if (player.getPersistentData().m_128471_("jjaddon_passive_purple")) {
                if (effect == JujutsucraftModMobEffects.COOLDOWN_TIME.get() ||
                        effect == JujutsucraftModMobEffects.UNSTABLE.get()) {
                    return false;
                }
            }
        }
        return entity.m_21023_(effect);
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                    opcode = Opcodes.GETFIELD
            ),
            remap = false,
            require = 0
    )
    private static double jja$bypassCostForPassive(JujutsucraftModVariables.PlayerVariables vars) {
        return vars.PlayerCursePower;
    }

    /**
     * Replaces each sneak check in execute with an ordered decision. The force-explode flag wins
     * and reports sneaking. A held PRESS_Z, or cnt6 of 6 or more, reports not sneaking. Only then
     * is the real state used, and any error reports not sneaking.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;m_6144_()Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$redirectSneakForHollowPurple(Entity entity) {
        try {
            if (entity == null) return false;

            if (entity.getPersistentData().m_128471_(FORCE_EXPLODE_KEY)) {
                return true;
            }

            if (entity.getPersistentData().m_128471_("PRESS_Z")) {
                return false;
            }

            double cnt6 = entity.getPersistentData().m_128459_("cnt6");
            if (cnt6 >= 6.0) {
                return false;
            }

            return entity.m_6144_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Intercepts entity spawns in execute. Only PurpleEntity instances are repositioned and
     * scaled, but every spawned entity is still added to the level.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$redirectAddFreshEntity(ServerLevel level, Entity spawned, LevelAccessor world, double x, double y, double z, Entity caster) {
        if (spawned instanceof PurpleEntity) {
            try {
                if (caster != null) {
                    Vec3 pos;
                    try {
                        // Forced explosions spawn at the procedure's coordinates; otherwise the
                        // purple is placed ahead of the caster's eyes.
                        if (Boolean.TRUE.equals(caster.getPersistentData().m_128471_(FORCE_EXPLODE_KEY))) {
                            pos = new Vec3(x, y, z);
                        } else {
                            Vec3 eye = caster.m_20299_(1.0F);
                            Vec3 look = caster.m_20154_();
                            // Example for a caster 0.6 wide and 1.8 tall: the point is 2.1 blocks
                            // along the look vector, then 0.43 higher.
                            double offset = 1.5 + caster.m_20205_();
                            pos = eye.m_82549_(look.m_82490_(offset));
                            pos = pos.m_82520_(0, 0.25 + caster.m_20206_() * 0.1, 0);

                            try {
                                // Keeps the point at least 0.2 above the top of the caster's
                                // bounding box, so the purple starts above the caster's head.
                                double casterTop = caster.m_20191_().f_82292_;
                                if (pos.f_82480_ <= casterTop + 0.2) {
                                    pos = new Vec3(pos.f_82479_, casterTop + 0.2, pos.f_82481_);
                                }
                            } catch (Throwable ignored1) {
                            }

                            try {
                                // Raising the point by half the purple's own height centres it on
                                // the computed point.
                                pos = pos.m_82520_(0, 0.5 * spawned.m_20206_(), 0);
                            } catch (Throwable ignored2) {
                            }
                        }
                    } catch (Throwable ignored2) {
                        // Any error while computing the offset falls back to the procedure's
                        // coordinates.
                        pos = new Vec3(x, y, z);
                    }
                    // The purple takes the caster's yaw and pitch.
                    spawned.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, caster.m_146908_(), caster.m_146909_());
                }
            } catch (Throwable ignored) {
            }

            // Computed even when the caster is null, in which case it yields 1.0.
            double scale = getPlayerLevelScale(caster);

            try {
                if (spawned instanceof LivingEntity living) {
                    var sizeAttr = JujutsucraftModAttributes.SIZE.get();
                    var inst = sizeAttr != null ? living.m_21051_(sizeAttr) : null;
                    if (inst != null) {
                        double base = inst.m_22115_();
                        // Multiplies the SIZE attribute's base value once per spawn, before the
                        // entity joins the level.
                        inst.m_22100_(base * scale);
                    }
                }
            } catch (Throwable ignored) {
            }

            try {
                spawned.getPersistentData().m_128347_(PURPLE_SIZE_SCALE_KEY, scale);
            } catch (Throwable ignored) {
            }
        }

        return level.m_7967_(spawned);
    }

    /**
     * Sends each particle call from execute itself, swallowing errors so a failed send does not
     * abort the procedure, and always reports 0 back to the original.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_8767_"
            ),
            remap = false,
            require = 0
    )
    private static int jja$redirectHollowPurpleParticles(
            ServerLevel level,
            net.minecraft.core.particles.ParticleOptions options,
            double px, double py, double pz,
            int cnt,
            double dx, double dy, double dz,
            double speed,
            LevelAccessor world,
            double x, double y, double z,
            Entity entity) {
        try {
            level.m_8767_(options, px, py, pz, cnt, dx, dy, dz, speed);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Calculate size scale based on player's Strength effect level.
     */
    private static double getPlayerLevelScale(Entity entity) {
        return HollowPurpleProcedureHookService.getPlayerLevelScale(entity);
    }

    private static final class HollowPurpleProcedureHookService {
        public static double getPlayerLevelScale(Entity entity) {
            if (!(entity instanceof ServerPlayer player)) {
                return 1.0;
            }

            try {
                // Non-players, players without MobEffects.f_19600_, and any error all give the
                // neutral scale of 1.0.
                if (!player.m_21023_(MobEffects.f_19600_)) {
                    return 1.0;
                }

                MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
                if (strength == null) {
                    return 1.0;
                }
                // The level is the value from m_19564_ plus one, and the scale rises by one per 20
                // levels, never below 1. For example, 0 gives scale 1, 39 gives level 40 and scale
                // 2, and 40 gives level 41 and scale 3.
                double strengthLevel = strength.m_19564_() + 1.0;
                return Math.max(1.0, Math.ceil(strengthLevel / 20.0));
            } catch (Throwable ignored) {
                return 1.0;
            }
        }

    }
}
