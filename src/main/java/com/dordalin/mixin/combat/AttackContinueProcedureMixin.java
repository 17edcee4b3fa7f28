/*
 * Brackets each run of AttackContinueProcedure.execute with enter and exit calls on
 * ComboBlackFlashContext, so code reached from inside it sees a barrage attack in progress.
 */
package com.dordalin.mixin.combat;

import com.dordalin.logic.effect.ComboBlackFlashContext;

import net.mcreator.jujutsucraft.procedures.AttackContinueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the execution of AttackContinueProcedure as a barrage attack in the combo Black Flash context.
 */
@Mixin(value = AttackContinueProcedure.class, priority = 1000)
public class AttackContinueProcedureMixin {


   /**
    * Runs before any of execute's body, so the context is already set for everything the procedure
    * calls.
    */
   @Inject(method = "execute", at = @At("HEAD"), remap = false)
   private static void jja$enterBarrageAttack(LevelAccessor world, Entity entity, CallbackInfo ci) {
      ComboBlackFlashContext.enterBarrageAttack();
   }

   /**
    * Injected at every RETURN instruction, so each normal exit path of execute undoes the HEAD
    * entry.
    */
   @Inject(method = "execute", at = @At("RETURN"), remap = false)
   private static void jja$exitBarrageAttack(LevelAccessor world, Entity entity, CallbackInfo ci) {
      ComboBlackFlashContext.exitBarrageAttack();
   }
}
