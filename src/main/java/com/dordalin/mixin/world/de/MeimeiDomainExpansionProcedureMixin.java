/*
 * Changes MeimeiDomainExpansionProcedure.execute in two ways. Its reads of the shared
 * DomainExpansionRadius field return the configured radius instead. Each double it reads from a
 * CompoundTag is first passed through DomainBuildSpeedService.remapCnt1ForThresholdTrigger,
 * together with its key and the caster of the running call, and the procedure uses what comes
 * back. The HEAD hook stores the caster in a per-thread slot and the RETURN hook clears it,
 * because the tag redirect receives only the tag and the key.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.MeimeiDomainExpansionProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meimei Domain Expansion - Entity Placement Acceleration + Dynamic Radius
 * Procedure: {@link MeimeiDomainExpansionProcedure}
 *
 * - Reads DomainExpansionRadius from config.
 * - Passes cnt1 reads through DomainBuildSpeedService's threshold-trigger remap.
 */
@Mixin(value = MeimeiDomainExpansionProcedure.class, remap = false)
public class MeimeiDomainExpansionProcedureMixin {
    /**
     * Caster of the execute call running on this thread, or null outside one; it is handed to the
     * remap service on every tag read.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * Passed unchanged to the remap service on every read, alongside the caster, key, raw value
     * and base threshold.
     */
    private static final String CNT1_TRIGGER_STATE_KEY = "jja_meimei_domain_expansion_entity_spawn_accel";

    /**
     * Has to fill the slot before the body makes its first tag read, so each remap call gets this
     * call's caster.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    /**
     * Clears the slot so that later work on this thread does not carry this caster.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    /**
     * Read domain expansion radius dynamically from config.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"
            ),
            remap = false,
            require = 0
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Ignores the passed MapVariables, so every radius read inside execute returns the config
        // value.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Every double read from a CompoundTag in the procedure goes through
     * {@link DomainBuildSpeedService#remapCnt1ForThresholdTrigger} for the current caster,
     * with a base threshold of 34.
     */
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
        // The stored value is read first, and the service gets it together with the key. Every
        // double read in execute is routed here, not only cnt1, always with 34.0 as the base
        // threshold.
        double raw = tag.m_128459_(key);
        return com.dordalin.world.domain.DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                CURRENT_ENTITY.get(),
                key,
                raw,
                34.0,
                CNT1_TRIGGER_STATE_KEY);
    }
}
