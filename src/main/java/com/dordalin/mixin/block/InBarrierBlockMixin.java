package com.dordalin.mixin.block;

import net.mcreator.jujutsucraft.block.InBarrierBlock;
import net.mcreator.jujutsucraft.procedures.DomainEntityCollidesInTheBlockProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Custom handling for domain "in-barrier" blocks.
 * <p>
 * We add:
 * - Invisible rendering
 * - Scheduled removal based on DHRUV_EXPIRE_TICK
 */
@Mixin(InBarrierBlock.class)
public abstract class InBarrierBlockMixin extends Block {

   public InBarrierBlockMixin(BlockBehaviour.Properties properties) {
      super(properties);
   }

   /**
    * Makes domain barrier blocks invisible.
    * <p>
    * We purposely do NOT touch block shape or collision; only the final render.
    */
   @Override
   public RenderShape m_7514_(BlockState state) {
      // Every state renders invisible. Shape and collision are left to the parent, so entities
      // still collide with the block.
      return RenderShape.INVISIBLE;
   }

   /**
    * Runs the domain collision procedure for DHRUV-type barrier blocks.
    */
   @Override
   public void m_7892_(BlockState state, Level world, BlockPos pos, Entity entity) {
      // The parent behaviour always runs first. The domain procedure below is only added on top of
      // it.
      super.m_7892_(state, world, pos, entity);

      BlockEntity be = world.m_7702_(pos);
      // Only blocks whose block entity carries the DHRUV_TYPE flag trigger the procedure. With no
      // block entity, nothing extra happens.
      if (be != null && be.getPersistentData().m_128471_("DHRUV_TYPE")) {
         DomainEntityCollidesInTheBlockProcedure.execute(
                 world,
                 pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                 entity
         );
      }
   }

   /**
    * Scheduled tick.
    * We time the block removal based on DHRUV_EXPIRE_TICK.
    */
   @Override
   public void m_213897_(BlockState state, ServerLevel world, BlockPos pos, net.minecraft.util.RandomSource random) {
      super.m_213897_(state, world, pos, random);

      BlockEntity be = world.m_7702_(pos);
      if (be != null && be.getPersistentData().m_128471_("DHRUV_TYPE")) {
         long expireTick = be.getPersistentData().m_128454_("DHRUV_EXPIRE_TICK");
         long now = world.m_46467_();

         // While expiry is still ahead, the block re-schedules itself for the remaining time. Once
         // the stored tick is reached or passed, it is replaced.
         if (expireTick > now) {
            // The delay is at least 1 tick and capped at Integer.MAX_VALUE so the int cast cannot
            // overflow. Example: expire 1200, now 1000 gives a delay of 200.
            int delay = (int) Math.max(1, Math.min(Integer.MAX_VALUE, expireTick - now));
            world.m_186460_(pos, state.m_60734_(), delay);
         } else {
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
         }
      }
   }
}
