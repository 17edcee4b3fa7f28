/*
 * Makes the procedure's execute use a radius built from the configured value and the entity
 * running it, in place of the radius stored in the map variables. The entity reaches the field
 * redirect through a thread-local that the head hook fills and the return hook clears, so each
 * radius read inside execute falls between those two hooks.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TakumaInoDomainExpansionActiveProcedure;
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
@Mixin(value = TakumaInoDomainExpansionActiveProcedure.class, priority = 900)
public class TakumaInoDomainExpansionActiveProcedureMixin {

    /**
     * Per-thread slot for the current caster, needed because the field redirect gets no entity
     * argument.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Cleared on return so that a later read on this thread does not pick up an entity from a
        // finished call.
        CURRENT_ENTITY.remove();
    }

    /**
     * Every read of DomainExpansionRadius in execute is routed here, and the MapVariables value
     * itself is ignored.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Perk-aware radius for the executing entity
        return OpenBarrierDomainAutoAttackRange
                .expandRadiusIfOpenBarrier(DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }
}
