/*
 * Swaps every read of the map-wide domain radius inside execute for the configured radius, passed
 * through OpenBarrierDomainAutoAttackRange together with the entity running the procedure. The
 * field redirect receives only the MapVariables instance, so the entity is stored in a
 * thread-local when execute starts and removed when it returns.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SelfEmbodimentOfPerfectionActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts MapVariables.DomainExpansionRadius reads to apply perk-aware expansion.
 */
@Mixin(value = SelfEmbodimentOfPerfectionActiveProcedure.class, priority = 900)
public class SelfEmbodimentOfPerfectionActiveProcedureMixin {

    /**
     * Holds the entity of the execute call now running on this thread, and is empty outside that
     * call.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Removing the entity here keeps this thread from holding a reference to it once the
        // procedure has finished.
        CURRENT_ENTITY.remove();
    }

    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The vars argument is never read, so the radius saved with the world has no effect inside
        // execute.
        return OpenBarrierDomainAutoAttackRange
                .expandRadiusIfOpenBarrier(DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }
}
