/*
 * Adjusts NanamiDomainExpansionProcedure.execute in three ways that depend on one another. A HEAD
 * injection stores the caster in a thread-local, and a RETURN injection clears it. While execute
 * runs, each read of the shared DomainExpansionRadius field yields the configured radius instead.
 * Each double read from any CompoundTag is passed, together with the stored caster, to
 * DomainBuildSpeedService. The HEAD step must run before those reads, or the service receives a
 * null entity.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.NanamiDomainExpansionProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NanamiDomainExpansionProcedure.class, remap = false)
public class NanamiDomainExpansionProcedureMixin {
    /**
     * Caster of the execute call currently running on this thread. The redirects read it because
     * their own signatures only receive the tag and key. Outside execute, get() returns null.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * State key handed to DomainBuildSpeedService; each procedure mixin passes its own string, so
     * their states stay apart.
     */
    private static final String CNT1_TRIGGER_STATE_KEY = "jja_nanami_domain_expansion_entity_spawn_accel";
    
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }
    
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A RETURN injection runs only at normal return points, so an exception escaping execute
        // leaves the entity set until the next HEAD call overwrites it.
        CURRENT_ENTITY.remove();
    }
    
    /**
     * The MapVariables instance is ignored, so every world shares the one configured radius;
     * require = 0 lets loading continue if the field read is absent.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false, require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"
            ),
            remap = false,
            require = 0
    )
    private static double jja$accelerateEntityPlacementCnt1(CompoundTag tag, String key) {
        // The original read still happens, and the service gets the key, the raw value, the
        // threshold 34.0 and the state key. The redirect covers every double read in execute,
        // whatever its key.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(CURRENT_ENTITY.get(), key, raw, 34.0, CNT1_TRIGGER_STATE_KEY);
    }
}
