/*
 * Replaces every read of the map's domain radius inside the Choso domain procedure with the
 * configured radius, passed through OpenBarrierDomainAutoAttackRange for the entity running the
 * procedure. The HEAD injection stores that entity in a per-thread slot and the RETURN injection
 * clears it, because the redirect receives only the map variables.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChosoDomainActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChosoDomainActiveProcedure.class, priority = 900)
public class ChosoDomainActiveProcedureMixin {

    /**
     * Holds the caster only for the span of one execute call on this thread.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(
        method = "execute",
        at = @At(
            value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"
        ),
        remap = false
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The map variables argument is ignored; the value depends only on the config and the
        // current entity.
        return OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(
            DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }
}
