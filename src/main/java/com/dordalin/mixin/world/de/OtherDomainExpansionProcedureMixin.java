/*
 * After OtherDomainExpansionProcedure.execute returns, passes the same world and caster to
 * OpenBarrierWombProfusionSpawner, which decides whether to spawn anything. The original
 * procedure's own work is left untouched.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.world.domain.OpenBarrierWombProfusionSpawner;

import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OtherDomainExpansionProcedure.class, remap = false)
public class OtherDomainExpansionProcedureMixin {

    /**
     * The injection sits at each return point, so the spawner runs after the procedure's own
     * effects and is skipped if execute throws.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$spawnOpenBarrierEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        OpenBarrierWombProfusionSpawner.spawnIfNeeded(world, entity);
    }
}
