/*
 * Changes ItadoriDomainExpansionProcedure.execute so that radius reads use DordaLinConfigs and
 * each m_128459_ tag read is filtered through DomainBuildSpeedService. A thread-local set by the
 * HEAD inject and cleared by the RETURN inject lets the tag redirect pass the current caster to
 * the service.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ItadoriDomainExpansionProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItadoriDomainExpansionProcedure.class, remap = false)
public class ItadoriDomainExpansionProcedureMixin {

    /**
     * The entity passed to execute on this thread, valid only while execute runs.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    private static final String CNT1_TRIGGER_STATE_KEY =
            "jja_itadori_domain_expansion_entity_spawn_accel";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(method = "execute",
            at = @At(value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
            remap = false,
            require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The configured radius replaces every DomainExpansionRadius read in execute; require = 0
        // keeps loading from failing when no read matches.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
            remap = false,
            require = 0)
    private static double jja$accelerateEntityPlacementCnt1(CompoundTag tag, String key) {
        // The original read still happens. Its value, the key, the caster, 34 and the Itadori
        // state key go to the service, and its result is what execute receives for every m_128459_
        // call, whatever the key.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                CURRENT_ENTITY.get(),
                key,
                raw,
                34D,
                CNT1_TRIGGER_STATE_KEY);
    }
}
