/*
 * Lets registered techniques take over the start of a cursed technique before the host procedure
 * runs. At HEAD it reads the living entity's skill value, turns it into an int id, and asks
 * TechniqueRegistry for a matching technique. If that technique's onStart returns true, the
 * original execute is cancelled; otherwise execute runs as normal. Non-living entities pass
 * straight through, and an exception from onStart is logged as a warning and does not cancel.
 */
package com.dordalin.mixin.entity.ct.start;

import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.TechniqueRegistry;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StartCursedTechniqueProcedure.class)
public class StartCursedTechniqueProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onStart(LevelAccessor world, double x, double y, double z, Entity entity,
                                CallbackInfo ci) {
        if (!(entity instanceof LivingEntity livingEntity))
            return;
        // The cast truncates the stored double, so a stored 12.9 becomes id 12.
        int skillId = (int) livingEntity.getPersistentData().m_128459_("skill");
        ProcedureContext ctx = new ProcedureContext(world, x, y, z, livingEntity);

        try {
            TechniqueRegistry.ofSkill(skillId).ifPresent(t -> {
                try {
                    boolean handled = t.onStart(ctx);
                    if (handled)
                        ci.cancel();
                } catch (Throwable ex) {
                    DordaLinConstants.LOGGER.warn("Technique onStart threw", ex);
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
