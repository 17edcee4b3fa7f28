/*
 * Gives the procedure's execute a domain radius taken from the configuration and adjusted for its
 * caster, replacing the value stored in the map variables. The head hook puts the caster in a
 * thread-local, the field redirect reads it while execute runs, and the return hook removes it,
 * since the redirect has no entity parameter of its own.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.WombProfusionActiveProcedure;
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
@Mixin(value = WombProfusionActiveProcedure.class, priority = 900)
public class WombProfusionActiveProcedureMixin {

    /**
     * Per-thread holder that passes the caster to the radius redirect.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Removes the caster once execute returns so this thread does not keep it referenced.
        CURRENT_ENTITY.remove();
    }

    /**
     * Every read of the field in execute lands here, and the stored radius in vars is ignored.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Perk-aware radius for the executing entity
        return OpenBarrierDomainAutoAttackRange
                .expandRadiusIfOpenBarrier(DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }
}
