/*
 * Adjusts the Rabbit Escape summon procedure through per-thread state that HEAD fills and RETURN
 * removes. Each int constant 2 in execute is multiplied by a factor taken from the summoner's
 * Strength effect, unless TenShadowsTechnique8 is 1.0. Each entity that execute adds to the world
 * is first moved four blocks along the look direction captured at HEAD. It is then tagged
 * jjaddon_rabbit_extra false for the first two additions and true after that. Only the first two
 * particle calls of a run reach the level.
 */
package com.dordalin.mixin.shikigami;

import net.mcreator.jujutsucraft.procedures.SummonRabbitEscapeProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the Rabbit Escape summon count with the summoner's Strength effect level.
 *
 * Also:
 * 1) Marks spawns beyond the first two as extra rabbits.
 * 2) Moves each spawn forward along the summoner's look direction.
 * 3) Limits summon particle bursts to two.
 */
@Mixin(value = SummonRabbitEscapeProcedure.class, remap = false)
public class SummonRabbitEscapeProcedureMixin {

    /**
     * Boolean persistent-data key written on every spawned entity; false marks the first
     * BASE_SPAWN_COUNT spawns of a call, true the rest.
     */
    private static final String EXTRA_RABBIT_KEY = "jjaddon_rabbit_extra";
    /**
     * Serves both as the number of spawns counted as base rabbits and as the number of particle
     * bursts let through per call.
     */
    private static final int BASE_SPAWN_COUNT = 2;
    private static final double FORWARD_OFFSET_BLOCKS = 4.0;

    /**
     * withInitial makes get() return a default even before HEAD or after RETURN removes the value,
     * so the redirects never read null from these counters.
     */
    private static final ThreadLocal<Integer> BASE_SPAWNS_LEFT = ThreadLocal.withInitial(() -> BASE_SPAWN_COUNT);
    private static final ThreadLocal<Integer> BASE_PARTICLES_LEFT = ThreadLocal.withInitial(() -> BASE_SPAWN_COUNT);
    private static final ThreadLocal<Vec3> BASE_LOOK_DIRECTION = ThreadLocal.withInitial(() -> Vec3.f_82478_);

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void dordalin$initRabbitSpawnCounters(LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity, CallbackInfo ci) {
        // Resetting on each call keeps counts from an earlier summon on this thread from carrying
        // over; the look direction is captured before any spawning, so every rabbit in the call
        // uses the same direction.
        BASE_SPAWNS_LEFT.set(BASE_SPAWN_COUNT);
        BASE_PARTICLES_LEFT.set(BASE_SPAWN_COUNT);
        BASE_LOOK_DIRECTION.set(entity != null ? entity.m_20154_() : Vec3.f_82478_);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void dordalin$clearRabbitSpawnCounters(LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity, CallbackInfo ci) {
        BASE_SPAWNS_LEFT.remove();
        BASE_PARTICLES_LEFT.remove();
        BASE_LOOK_DIRECTION.remove();
    }

    /**
     * Matches every int literal 2 in execute, not only the spawn count, and require = 0 lets
     * loading continue if none is found.
     */
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 2), remap = false, require = 0)
    private static int dordalin$multiplyRabbitSummonCount(int original, LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
        if (!dordalin$canIncreaseWithStrength(entity)) {
            return original;
        }

        int multiplier = 1;
        if (entity instanceof LivingEntity living) {
            MobEffectInstance effect = living.m_21124_(MobEffects.f_19600_);
            // Strength level is amplifier + 1, integer-divided by 5 and raised to at least 1.
            // Example: amplifier 9 gives 10 / 5 = 2, so 2 becomes 4; amplifiers 0 to 8 give 0 or
            // 1, which leaves 2 unchanged.
            if (effect != null) {
                // One multiple per 5 effect levels, at least 1
                multiplier = Math.max(1, (effect.m_19564_() + 1) / 5);
            }
        }

        return original * multiplier;
    }

    private static boolean dordalin$canIncreaseWithStrength(net.minecraft.world.entity.Entity entity) {
        if (entity == null) {
            return false;
        }

        try {
            // A missing key reads as 0.0 and so allows scaling; a null entity or a failing read
            // disables it.
            return entity.getPersistentData().m_128459_("TenShadowsTechnique8") != 1.0D;
        } catch (Throwable t) {
            return false;
        }
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 0
    )
    private static boolean dordalin$markExtraRabbitSpawns(
            ServerLevel level, Entity spawned, LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity
    ) {
        // The offset is applied before the entity is added, so it enters the world at the shifted
        // position.
        dordalin$offsetSpawnForward(spawned);

        int remaining = BASE_SPAWNS_LEFT.get();
        // Counting goes by calls to this redirect within one execute. Example: four additions are
        // tagged false, false, true, true.
        if (remaining > 0) {
            BASE_SPAWNS_LEFT.set(remaining - 1);
            try {
                spawned.getPersistentData().m_128379_(EXTRA_RABBIT_KEY, false);
            } catch (Throwable ignored) {
            }
        } else {
            try {
                spawned.getPersistentData().m_128379_(EXTRA_RABBIT_KEY, true);
            } catch (Throwable ignored) {
            }
        }

        // Preserve vanilla behavior: always ask the server level to add this entity.
        return level.m_7967_(spawned);
    }

    private static void dordalin$offsetSpawnForward(Entity spawned) {
        if (spawned == null) {
            return;
        }

        Vec3 look = BASE_LOOK_DIRECTION.get();
        // A squared length at or below 1e-6 covers the zero default and a null summoner.
        // Normalizing makes the shift exactly 4 blocks, vertical part included. Example: a look of
        // (0, 0, 0.5) moves the spawn +4 on z.
        if (look == null || look.m_82556_() <= 1.0E-6) {
            return;
        }

        Vec3 normalized = look.m_82541_();
        spawned.m_6034_(
                spawned.m_20185_() + normalized.f_82479_ * FORWARD_OFFSET_BLOCKS,
                spawned.m_20186_() + normalized.f_82480_ * FORWARD_OFFSET_BLOCKS,
                spawned.m_20189_() + normalized.f_82481_ * FORWARD_OFFSET_BLOCKS
        );
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)V"),
            remap = false,
            require = 0
    )
    private static void dordalin$limitSummonParticles(
            ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed
    ) {
        int remaining = BASE_PARTICLES_LEFT.get();
        // Calls after the first two are dropped; for the calls let through, the particle count and
        // spread pass through unchanged.
        if (remaining <= 0) {
            return;
        }

        BASE_PARTICLES_LEFT.set(remaining - 1);
        level.m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }

}
