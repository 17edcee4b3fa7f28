/*
 * Gives the iron mountain domain procedure a radius taken from the mod config and widened through
 * OpenBarrierDomainAutoAttackRange for its caster, in place of the map variable's radius. The
 * caster reaches the field redirect through CURRENT_ENTITY, which the HEAD injection sets and the
 * RETURN injection removes.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CoffinoftheIronMountainActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CoffinoftheIronMountainActiveProcedure.class, priority = 900)
public class CoffinoftheIronMountainActiveProcedureMixin {

    /**
     * Per-thread caster slot; it is empty outside execute, so the redirect only has a caster
     * during that call.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Removing the value, rather than setting it to null, drops the thread's entry entirely.
        CURRENT_ENTITY.remove();
    }

    @Redirect(
        method = "execute",
        at = @At(value = "FIELD",
                  target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
        remap = false
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Each read of the radius field in execute is routed here, so every use in the procedure
        // sees the same widened value.
        return OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(
            DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }
}
