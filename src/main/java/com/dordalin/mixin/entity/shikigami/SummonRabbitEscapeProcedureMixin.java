/*
 * Reshapes the Rabbit Escape summon within each execute call. The HEAD hook resets the per-thread
 * counters and captures the summoner's look vector, and the RETURN hook discards all three. Each
 * add-entity call inside execute first moves the spawned entity four blocks along that look
 * direction, then spawns it as before. Particle calls pass through only until the particle budget
 * of two is used up.
 */
package com.dordalin.mixin.entity.shikigami;

import net.mcreator.jujutsucraft.procedures.SummonRabbitEscapeProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rabbit Escape summon mixin.
 *
 * <p>Goal:
 * - Move each spawned rabbit forward along the summoner's look direction.
 * - Limit the summon particles to the base count per call.</p>
 */
@Mixin(value = SummonRabbitEscapeProcedure.class, remap = false)
public class SummonRabbitEscapeProcedureMixin {

   /**
    * Both the spawn counter and the particle budget start from this value.
    */
   private static final int BASE_SPAWN_COUNT = 2;
   private static final double FORWARD_OFFSET_BLOCKS = 4.0d;

   /**
    * withInitial makes get return a value even if a redirect runs without the HEAD hook, so the
    * unboxing below cannot see null.
    */
   private static final ThreadLocal<Integer> BASE_SPAWNS_LEFT = ThreadLocal.withInitial(() -> BASE_SPAWN_COUNT);
   private static final ThreadLocal<Integer> BASE_PARTICLES_LEFT = ThreadLocal.withInitial(() -> BASE_SPAWN_COUNT);
   private static final ThreadLocal<Vec3> BASE_LOOK_DIRECTION = ThreadLocal.withInitial(() -> Vec3.f_82478_);

   @Inject(method = "execute", at = @At("HEAD"), remap = false)
   private static void dordalin$initRabbitSpawnCounters(
      LevelAccessor world,
      double x,
      double y,
      double z,
      Entity entity,
      CallbackInfo ci
   ) {
      BASE_SPAWNS_LEFT.set(BASE_SPAWN_COUNT);
      BASE_PARTICLES_LEFT.set(BASE_SPAWN_COUNT);
      // The direction is captured once at the start of the call, so every rabbit in the call
      // shares it; a null summoner gives the zero vector, which disables the offset.
      BASE_LOOK_DIRECTION.set(entity != null ? entity.m_20154_() : Vec3.f_82478_);
   }

   @Inject(method = "execute", at = @At("RETURN"), remap = false)
   private static void dordalin$clearRabbitSpawnCounters(
      LevelAccessor world,
      double x,
      double y,
      double z,
      Entity entity,
      CallbackInfo ci
   ) {
      BASE_SPAWNS_LEFT.remove();
      BASE_PARTICLES_LEFT.remove();
      BASE_LOOK_DIRECTION.remove();
   }

   @Redirect(
      method = "execute",
      at = @At(
         value = "INVOKE",
         target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
      ),
      remap = false,
      require = 0
   )
   private static boolean dordalin$markExtraRabbitSpawns(
      ServerLevel level,
      Entity spawned,
      LevelAccessor world,
      double x,
      double y,
      double z,
      Entity entity
   ) {
      dordalin$offsetSpawnForward(spawned);

      // The counter stops at zero and never goes negative; the spawn itself goes ahead regardless
      // of its value.
      int remaining = BASE_SPAWNS_LEFT.get();
      if (remaining > 0) {
         BASE_SPAWNS_LEFT.set(remaining - 1);
      }

      // Returns the level's own result, so the procedure sees the same success value as an
      // unredirected spawn.
      return level.m_7967_(spawned);
   }

   private static void dordalin$offsetSpawnForward(Entity spawned) {
      if (spawned == null) {
         return;
      }

      Vec3 look = BASE_LOOK_DIRECTION.get();
      // A near-zero vector cannot be normalized into a direction, so the rabbit keeps its original
      // position.
      if (look == null || look.m_82556_() <= 1.0E-6) {
         return;
      }

      // For example, a look of (0.6, 0, 0.8) has length 1, so the rabbit moves 2.4 blocks in x and
      // 3.2 in z.
      Vec3 normalized = look.m_82541_();
      spawned.m_6034_(
         spawned.m_20185_() + normalized.f_82479_ * FORWARD_OFFSET_BLOCKS,
         spawned.m_20186_() + normalized.f_82480_ * FORWARD_OFFSET_BLOCKS,
         spawned.m_20189_() + normalized.f_82481_ * FORWARD_OFFSET_BLOCKS
      );
   }

   @Redirect(
      method = "execute",
      at = @At(
         value = "INVOKE",
         target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"
      ),
      remap = false,
      require = 0
   )
   private static int dordalin$limitSummonParticles(
      ServerLevel level,
      ParticleOptions particle,
      double x,
      double y,
      double z,
      int count,
      double dx,
      double dy,
      double dz,
      double speed
   ) {
      int remaining = BASE_PARTICLES_LEFT.get();
      // The third and later particle calls send nothing and report zero; if the procedure makes
      // five calls, only the first two are sent.
      if (remaining <= 0) {
         return 0;
      }

      BASE_PARTICLES_LEFT.set(remaining - 1);
      return level.m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
   }
}
