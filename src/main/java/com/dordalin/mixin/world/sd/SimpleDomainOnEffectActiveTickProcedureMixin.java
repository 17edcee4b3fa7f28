/*
 * Alters the Simple Domain tick procedure's execute at priority 900 in two ways. A head injection
 * runs first: when a living entity holds the effect, it asks HollowWickerBasketService to spawn a
 * forced particle and SimpleDomainDurationExtensionService to handle the tick, then lets the
 * original body run. Three redirects then change calls inside that body: the Math.min radius
 * calls, the m_6443_ entity query and the m_8767_ particle calls. Each redirect also receives
 * execute's arguments so it can read the caster.
 * HollowWickerBasketService.isSimpleDomainSelfOnlyMode is the switch they share: in self-only mode
 * the radius becomes 0, no nearby entities are returned and the custom particle replaces the
 * original ones.
 */
package com.dordalin.mixin.world.sd;

import com.dordalin.world.sd.HollowWickerBasketService;
import com.dordalin.world.sd.SimpleDomainDurationExtensionService;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimpleDomainOnEffectActiveTickProcedure.class, priority = 900)
public class SimpleDomainOnEffectActiveTickProcedureMixin {

    /**
     * Runs before the procedure body and never cancels it, so the original execute still runs
     * after both service calls.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only living entities can carry the effect; anything else leaves the procedure untouched.
        if (!(entity instanceof LivingEntity living)) return;

        MobEffect domain = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        // If the registry entry is not available, neither service is called.
        if (domain == null) return;

        MobEffectInstance inst = living.m_21124_(domain);
        // Without an active Simple Domain instance, the tick is left to the original code alone.
        if (inst == null) return;

        // Both service calls share the domain and instance found above, and run only while the
        // effect is present.
        HollowWickerBasketService.spawnForcedHollowWickerBasketParticleIfNeeded(world, entity);
        SimpleDomainDurationExtensionService.handleSimpleDomainTick(entity, living, domain, inst);
    }

    /**
     * require = 1 makes the mixin fail to apply if execute has no Math.min(double, double) call.
     * With no ordinal set, every such call in execute is routed here.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"),
            require = 1,
            remap = false
    )
    private static double jja$forceSimpleDomainRadius(
            double value,
            double max,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // When the entity has the effect, value and max are ignored and the radius is computed
        // here; otherwise the original minimum is returned unchanged.
        if (entity instanceof LivingEntity livingEntity) {
            MobEffectInstance domainInst = livingEntity.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            if (domainInst != null) {
                // Self-only mode shrinks the radius to 0 so the domain reaches no one else.
                if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
                    return 0.0;
                }
                double amp = domainInst.m_19564_();
                // Non-players can widen the radius through the f_19600_ effect, since the larger
                // of the two m_19564_ values is used. For example, a mob with domain value 2 and
                // f_19600_ value 6 uses 6. Players use only the domain value.
                if (!(livingEntity instanceof Player)) {
                    MobEffectInstance strengthInst = livingEntity.m_21124_(MobEffects.f_19600_);
                    if (strengthInst != null) amp = Math.max(amp, strengthInst.m_19564_());
                }
                // The radius is half of amp, capped at 0.02 times the domain instance's m_19557_.
                // With amp 6 and m_19557_ 100 this is min(3.0, 2.0) = 2.0; with amp 4 and m_19557_
                // 500 it is min(2.0, 10.0) = 2.0.
                return Math.min(amp / 2.0, domainInst.m_19557_() * 0.02);
            }
            return Math.min(value, max);
        }

        return Math.min(value, max);
    }

    /**
     * Optional redirect (require = 0) of the m_6443_ entity query in execute; if the call is
     * absent, the rest of the mixin still applies.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;m_6443_(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"),
            require = 0,
            remap = false
    )
    private static <T extends Entity> List<T> jja$preventHwbPropagationToNearbyEntities(
            LevelAccessor level,
            Class<T> entityClass,
            AABB bounds,
            Predicate<? super T> predicate,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // In self-only mode the query returns nothing, so the procedure finds no nearby entities
        // to affect. Otherwise the original query runs with the same class, box and filter.
        if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
            return Collections.emptyList();
        }
        return level.m_6443_(entityClass, bounds, predicate);
    }

    /**
     * Optional redirect of every m_8767_ particle call in execute; the int returned here replaces
     * that call's result, and is 0 whenever the original particles are dropped.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"),
            require = 0,
            remap = false
    )
    private static int jja$fixHwbParticleAnchorPosition(
            ServerLevel level,
            net.minecraft.core.particles.ParticleOptions particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double speed,
            LevelAccessor world,
            double px,
            double py,
            double pz,
            Entity entity
    ) {
        // This runs once per redirected call, so in self-only mode each original particle call in
        // execute spawns the custom particle once, unless the service suppresses it.
        if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
            if (entity instanceof LivingEntity living) {
                var simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                // simpleInst is null if the effect is missing from the registry or absent from the
                // entity; the suppression check receives it either way.
                MobEffectInstance simpleInst = simple != null ? living.m_21124_(simple) : null;
                if (HollowWickerBasketService.shouldSuppressHollowWickerBasketParticleForSimpleDomain(entity, simpleInst)) {
                    return 0;
                }
            }

            // Also reached for non-living entities, since only the suppression check needs a
            // LivingEntity.
            HollowWickerBasketService.spawnHollowWickerBasketParticle(world, entity);

            // Vanilla simple domain particles are suppressed; only the custom particle above is shown.
            return 0;
        }

        if (entity instanceof Player) {
            // Players never get the vanilla simple domain particles.
            return 0;
        }

        // NPCs/mobs keep the original vanilla particle behaviour.
        return level.m_8767_(particle, x, y, z, count, offsetX, offsetY, offsetZ, speed);
    }

}
