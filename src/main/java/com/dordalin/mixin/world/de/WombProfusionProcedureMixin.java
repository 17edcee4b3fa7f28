/*
 * Adjusts WombProfusionProcedure.execute. A HEAD injection keeps the caster in a thread-local that
 * a RETURN injection clears. During the call, domain radius reads return the configured radius.
 * Each double read from a CompoundTag passes through DomainBuildSpeedService with that caster,
 * threshold 34.0 and a state key unique to this procedure.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.WombProfusionProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WombProfusionProcedure.class, remap = false)
public class WombProfusionProcedureMixin {
    /**
     * Lets the tag redirect, which only receives the tag and key, know whose execute call is
     * running. It is null on this thread outside execute.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * State key for DomainBuildSpeedService, distinct from the Nanami and Tsukumo keys so each
     * procedure keeps separate state.
     */
    private static final String CNT1_TRIGGER_STATE_KEY = "jja_womb_profusion_entity_spawn_accel";
    
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }
    
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only normal returns clear the value; a thrown exception leaves it for the next HEAD to
        // overwrite.
        CURRENT_ENTITY.remove();
    }
    
    // Targeted redirect: only the DomainExpansionRadius field read is replaced — pure value substitution.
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
        // Redirects every double read from any tag in execute, not a single key. The raw value is
        // read first and then handed to the service with threshold 34.0.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(CURRENT_ENTITY.get(), key, raw, 34.0, CNT1_TRIGGER_STATE_KEY);
    }
}
