/*
 * Changes the angel domain-expansion procedure in two ways while it runs. Reads of the world-level
 * radius field return the configured radius. Every CompoundTag double read is routed through
 * DomainBuildSpeedService with a threshold of 34. The HEAD hook stores the entity in a
 * thread-local and the RETURN hook clears it, so the read redirect, which has no entity parameter,
 * can pass the caster to the service.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AngelDomainExpansionProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AngelDomainExpansionProcedure.class, remap = false)
public class AngelDomainExpansionProcedureMixin {

    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * Handed to the service as its state key when it remaps counter reads for this procedure.
     */
    private static final String CNT1_TRIGGER_STATE_KEY = "jja_angel_domain_expansion_entity_spawn_accel";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(
            method = "execute",
            at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
            remap = false,
            require = 0
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The MapVariables instance is ignored, and every radius read inside execute sees the
        // config value.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * 엔티티 배치는 cnt1이 34에 도달한 시점에 일어남
     * <p>
     * 그러므로 cnt1 읽기를 34 임계값 기준으로 재매핑해 이 시점만 빠르게 만들어주면 됨
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
            remap = false,
            require = 0
    )
    private static double jja$accelerateEntityPlacementCnt1(net.minecraft.nbt.CompoundTag tag, String key) {
        // The real value is read first. This redirect catches every double read in execute, not
        // only cnt1, so the key is passed on together with the value.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                CURRENT_ENTITY.get(),
                key,
                raw,
                34.0D,
                CNT1_TRIGGER_STATE_KEY
        );
    }
}
