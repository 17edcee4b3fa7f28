/*
 * Makes the shadow garden domain procedure use the configured domain radius, widened through
 * OpenBarrierDomainAutoAttackRange for the entity running it, and stamps that entity with the game
 * time of each server-side run. The entity is stored in CURRENT_ENTITY at HEAD so that the radius
 * redirect, which receives only the map variables, can reach it; it is cleared at RETURN.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChimeraShadowGardenActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChimeraShadowGardenActiveProcedure.class, priority = 900)
public class ChimeraShadowGardenActiveProcedureMixin {

    /**
     * Persistent-data key holding the game time of the latest server-side execute; client-side
     * calls and a null entity leave it unchanged.
     */
    private static final String KEY_LAST_TICK = "JJA_CHIMERA_SHADOW_GARDEN_ACTIVE_LAST_TICK";

    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
        try {
            if (entity != null && !entity.m_9236_().m_5776_()) {
                entity.getPersistentData().m_128356_(KEY_LAST_TICK, entity.m_9236_().m_46467_());
            }
        } catch (Throwable t) { DordaLinConstants.LOGGER.debug("head: active tick update failed", t); }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(
        method = "execute",
        at = @At(value = "FIELD",
                  target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
        remap = false
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Every read of the radius field inside execute gets this widened value instead of the map
        // variable's.
        return OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(
            DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }

}
