/*
 * Adjusts TsukumoDomainExpansionProcedure.execute. A HEAD injection stores the caster in a
 * thread-local and a RETURN injection clears it. In between, domain radius reads return the
 * configured radius. Each double read from a CompoundTag goes through DomainBuildSpeedService with
 * the caster, a threshold of 34.0 and this procedure's own state key.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TsukumoDomainExpansionProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TsukumoDomainExpansionProcedure.class, remap = false)
public class TsukumoDomainExpansionProcedureMixin {
    /**
     * Holds the caster of the execute call running on this thread for the CompoundTag redirect. It
     * is null outside execute.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * Passed to DomainBuildSpeedService as the state key. It differs from the keys used by the
     * Nanami and Womb Profusion mixins.
     */
    private static final String CNT1_TRIGGER_STATE_KEY = "jja_tsukumo_domain_expansion_entity_spawn_accel";
    
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }
    
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Clearing the value keeps a finished call's caster from reaching a later execute on the
        // same thread. The clear happens only on normal return.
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
        // Every double read from any tag in execute lands here, not only the counter. The service
        // receives the key and raw value and decides what to return.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(CURRENT_ENTITY.get(), key, raw, 34.0, CNT1_TRIGGER_STATE_KEY);
    }
}
