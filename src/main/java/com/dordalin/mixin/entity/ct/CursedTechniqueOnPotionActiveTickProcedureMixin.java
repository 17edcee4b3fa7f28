/*
 * Routes the per-tick cursed-technique procedure to a registered technique handler before the
 * original body runs. Only for living entities in a ServerLevel, the entity's stored skill number
 * picks a handler from TechniqueRegistry. The handler receives a ProcedureContext built from the
 * call's arguments and decides whether the original procedure is skipped.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.TechniqueRegistry;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CursedTechniqueOnPotionActiveTickProcedure.class)
public class CursedTechniqueOnPotionActiveTickProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof LivingEntity le && world instanceof ServerLevel) {
            // The skill is stored as a double and truncated, so 12.9 selects skill 12.
            int skill = (int) le.getPersistentData().m_128459_("skill");

            var ctx = new ProcedureContext(world, x, y, z, le);
            // A failure in the registry lookup itself is swallowed silently, and the original
            // procedure then runs.
            try {
                TechniqueRegistry.ofSkill(skill).ifPresent(t -> {
                    try {
                        // Returning true cancels the original procedure for this tick. Returning
                        // false, or throwing, lets it run; a thrown error is logged first.
                        boolean handled = t.onTick(ctx, skill);
                        if (handled) ci.cancel();
                    } catch (Throwable ex) {
                        DordaLinConstants.LOGGER.warn("Technique handler threw an exception", ex);
                    }
                });
            } catch (Throwable ignored) {
            }
        }
    }
}
