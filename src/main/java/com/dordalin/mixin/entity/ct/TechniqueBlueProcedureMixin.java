/*
 * Intercepts the entity spawn inside Blue's technique procedure so the Blue can be adjusted before
 * it enters the world. The redirect receives the level and the spawned entity, plus the
 * procedure's own arguments, including the caster. The caster decides which branch applies. The
 * real spawn call is then made, and its result is returned.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueBlueProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Technique Blue Procedure Mixin
 */
@Mixin(value = TechniqueBlueProcedure.class, remap = false)
public class TechniqueBlueProcedureMixin {

    // ========== BLUE CREATION EVENT ==========

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jjaddon$redirectAddFreshEntity(
            ServerLevel level, 
            Entity spawned, 
            LevelAccessor world,
            double x, 
            double y, 
            double z, 
            Entity caster
    ) {
        // Any exception while adjusting is swallowed so the spawn below still happens. require = 0
        // lets this injection match nothing without failing the load.
        try {
            // CASE 1: Gojo without Six Eyes
            if (caster != null && GojoSixEyesService.isGojoWithoutSixEyes(caster)) {
                // Enable no-physics on the spawned Blue
                if (spawned instanceof BlueEntity) {
                    // In this branch, only a BlueEntity gets the flag; any other spawned entity
                    // passes through untouched.
                    spawned.m_20331_(true);
                }
            }
            // CASE 2: Blue spawned while not sneaking
            else if (caster != null && spawned instanceof BlueEntity && !caster.m_6144_()) {
                
                // cnt6 is read from the caster's persistent data as the charge level. A key that
                // is not present reads as 0, so an uncharged caster never takes the Zone launch.
                double cnt6 = caster.getPersistentData().m_128459_("cnt6");
                boolean hasZone = caster instanceof LivingEntity && 
                    ((LivingEntity) caster).m_21023_(JujutsucraftModMobEffects.ZONE.get());
                
                // Full charge with Zone: launch Blue from in front of the caster's eyes
                if (cnt6 >= 5 && hasZone) {
                    Vec3 eye = caster.m_20299_(1.0F);
                    Vec3 look = caster.m_20154_();
                    
                    // The distance grows with the caster's m_20205_ value: for 0.6 the offset is
                    // 1.2 + 0.3 = 1.5 along the look direction. An m_20206_ value of 1.8 lifts the
                    // point by 0.2 + 0.09 = 0.29.
                    double offset = 1.2 + (caster.m_20205_() * 0.5);
                    Vec3 startPos = eye.m_82549_(look.m_82490_(offset));
                    startPos = startPos.m_82520_(0, 0.2 + (caster.m_20206_() * 0.05), 0);
                    
                    // Moves the Blue to that point with the caster's rotations, gives it a speed
                    // of 1.5 along the look direction, and tags it with two persistent-data flags.
                    spawned.m_7678_(
                        startPos.f_82479_, 
                        startPos.f_82480_, 
                        startPos.f_82481_, 
                        caster.m_146908_(), 
                        caster.m_146909_()
                    );
                    
                    Vec3 velocity = caster.m_20154_().m_82490_(1.5);
                    spawned.m_20256_(velocity);
                    
                    spawned.getPersistentData().m_128379_("force_movement", true);
                    spawned.getPersistentData().m_128379_("jjaddon_flying", true);
                }
                
                // Applied to every Blue spawned while not sneaking, whether charged or not.
                spawned.m_20331_(true);
            }
        } catch (Throwable ignored) {}

        // The real spawn runs whichever branch was taken or threw.
        return level.m_7967_(spawned);
    }
}
