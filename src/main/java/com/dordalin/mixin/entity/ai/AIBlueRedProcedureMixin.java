package com.dordalin.mixin.entity.ai;

import com.dordalin.world.zone.ZoneChargeUtils;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.AIBlueRedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicOwnerExistProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * AIBlueRedProcedureMixin - Adjustments for Blue/Red AI behavior.
 * 
 * 1. Threshold constant 18.0 adjusted through ZoneChargeUtils for the owner.
 * 2. Treat the entity as alive (m_6084_ check) while the owner is charging (Z held).
 */
@Mixin(value = AIBlueRedProcedure.class, remap = false)
public class AIBlueRedProcedureMixin {

    /**
     * Adjust the threshold based on the owner.
     * Replaces constant 18.0.
     */
    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 18.0),
        remap = false,
        require = 0
    )
    private static double jja$adjustDespawnThresholdForZone(
            double original, LevelAccessor world, Entity entity) {

        // The owner is null when there is no entity, no owner tag or no server level. In that case
        // the constant stays at 18.0.
        Entity owner = getOwner(entity);

        if (owner instanceof LivingEntity livingOwner) {
            return com.dordalin.world.zone.ZoneChargeUtils.getAdjustedThreshold(original, livingOwner);
        }

        return original;
    }

    /**
     * Keep the entity treated as alive if owner is charging (holding Z).
     * Redirects the 'm_6084_' (isAlive) check.
     */
    @Redirect(method = "execute",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6084_()Z"),
              remap = false)
    private static boolean jja$ignoreBlockContactWhileCharging(Entity entity) {
        // Original check: if (entity != (Entity) null && entity.m_6084_())
        boolean original = (entity != (Entity) null && entity.m_6084_());

        // Entities that pass the original check keep that result, with no owner lookup.
        if (original) return true;

        // If entity is not alive, check if owner is charging
        Entity owner = getOwner(entity);
        // A null or non-living owner falls through to false, the same result as the original
        // check.
        if (owner instanceof LivingEntity livingOwner) {
             try {
                 // A set PRESS_Z flag on the owner keeps the procedure going for a dead or null
                 // entity. Any exception while reading the flag counts as not charging.
                 boolean charging = livingOwner.getPersistentData().m_128471_("PRESS_Z");
                 if (charging) {
                     // Owner is charging! Ignore this failure.
                     return true;
                 }
             } catch (Throwable ignored) {}
        }

        return false;
    }

    private static Entity getOwner(Entity entity) {
        return com.dordalin.mixin.entity.ai.AIBlueRedProcedureMixin.AIBlueRedProcedureHookService.getOwner(entity);
    }

    private static final class AIBlueRedProcedureHookService {
        public static Entity getOwner(Entity entity) {
            if (entity == null) return null;
            LevelAccessor world = entity.m_9236_();

            try {
                // Every failure path returns null, so callers must treat null as having no owner.
                if (!LogicOwnerExistProcedure.execute(world, entity)) return null;
                String ownerUUID = entity.getPersistentData().m_128461_("OWNER_UUID");
                if (ownerUUID == null || ownerUUID.isEmpty()) return null;

                // Cast to ServerLevel for UUID fetch
                if (!(world instanceof ServerLevel serverLevel)) return null;
                // A malformed UUID string throws, is caught below and gives null. An owner not
                // found in this level also gives null.
                return serverLevel.m_8791_(UUID.fromString(ownerUUID));
            } catch (Throwable ignored) {
            }
            return null;
        }
    }
}
