/*
 * Wraps each AttackContinueProcedure.execute call in enter and exit calls on
 * ComboBlackFlashContext, so code reached during that call can tell it is inside a barrage attack.
 */
package com.dordalin.mixin.entity.combat;

import com.dordalin.entity.effect.ComboBlackFlashContext;

import net.mcreator.jujutsucraft.procedures.AttackContinueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the execution of {@link AttackContinueProcedure} as a barrage attack in the
 * {@link ComboBlackFlashContext}, entering on HEAD and leaving on RETURN.
 */
@Mixin(value = AttackContinueProcedure.class, priority = 1000)
public class AttackContinueProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$enterBarrageAttack(LevelAccessor world, Entity entity, CallbackInfo ci) {
        ComboBlackFlashContext.enterBarrageAttack();
    }

    /**
     * RETURN hooks each normal return of execute; with the HEAD hook this keeps enter and exit
     * paired for calls that complete.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$exitBarrageAttack(LevelAccessor world, Entity entity, CallbackInfo ci) {
        ComboBlackFlashContext.exitBarrageAttack();
    }
}
