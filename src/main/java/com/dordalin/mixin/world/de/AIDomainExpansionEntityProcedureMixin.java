package com.dordalin.mixin.world.de;

import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AIDomainExpansionEntityProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevents domain collapse while a matching domain effect is still active.
 */
@Mixin(value = AIDomainExpansionEntityProcedure.class, remap = false)
public class AIDomainExpansionEntityProcedureMixin {

    /**
     * Tolerance when comparing stored domain center coordinates to live entity positions.
     */
    private static final double POSITION_EPSILON = 1.1;

    /**
     * Clear 'Break' and the 'cnt_life2' countdown while a living entity
     * still has the domain effect for this domain's center.
     */
    @Inject(
            method = {"execute"},
            at = {@At("HEAD")},
            remap = false
    )
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world == null || entity == null) {
            return;
        }

        // Only process if domain break was requested or countdown started
        if (!entity.getPersistentData().m_128471_("Break")
                && entity.getPersistentData().m_128459_("cnt_life2") <= 0) {
            // With neither flag set there is nothing to undo, and the entity search is skipped.
            return;
        }

        // Only reset if a matching domain effect is still active
        if (isDomainEffectActive(world, entity)) {
            // Reset break flag and countdown to prevent collapse
            CompoundTag data = entity.getPersistentData();
            // Written at HEAD, so the procedure body sees the cleared values in this same call.
            data.m_128379_("Break", false);
            data.m_128347_("cnt_life2", 0);
        }
    }

    /**
     * Check if the domain expansion effect is still active at the given entity origin.
     * Uses an AABB-based search around the domain center.
     */
    @Unique
    private static boolean isDomainEffectActive(LevelAccessor world, Entity domainEntity) {
        // Accessors that are not a Level cannot be searched. The domain then counts as inactive
        // and the flags are left as they are.
        if (!(world instanceof Level serverLevel)) {
            return false;
        }

        MobEffect effect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (effect == null) {
            return false;
        }

        CompoundTag data = domainEntity.getPersistentData();
        double centerX = data.m_128459_("x_pos");
        double centerY = data.m_128459_("y_pos");
        double centerZ = data.m_128459_("z_pos");

        // Get domain radius for search bounding box
        double radius;
        try {
            radius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        } catch (Exception e) {
            // Any lookup failure uses radius 0, which still gives the 8-block minimum search.
            radius = 0;
        }

        // Open Barrier: expand radius for auto-attack range
        radius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(radius, domainEntity);

        // Build AABB search box around domain center
        double searchRadius = Math.max(8, radius * 2 + 4);
        // Example of searchRadius: radius 16 gives max(8, 36) = 36, and radius 0 gives max(8, 4) =
        // 8.
        Vec3 center = new Vec3(centerX, centerY, centerZ);
        AABB searchBox = new AABB(center, center).m_82400_(searchRadius);

        // Search for living entities with DOMAIN_EXPANSION effect at this location
        for (LivingEntity candidate : serverLevel.m_45976_(LivingEntity.class, searchBox)) {
            // Only entities currently holding the DOMAIN_EXPANSION effect can keep the domain
            // alive.
            if (!candidate.m_21023_(effect)) {
                continue;
            }

            // Compare stored domain coordinates with our center
            CompoundTag candidateData = candidate.getPersistentData();
            // Missing keys read as 0.0, so such a candidate matches only a domain centered near
            // the origin.
            double storedX = candidateData.m_128459_("x_pos_doma");
            double storedY = candidateData.m_128459_("y_pos_doma");
            double storedZ = candidateData.m_128459_("z_pos_doma");

            if (positionsMatch(storedX, storedY, storedZ, centerX, centerY, centerZ)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if two 3D positions match within POSITION_EPSILON.
     */
    @Unique
    private static boolean positionsMatch(double storedX, double storedY, double storedZ,
                                          double centerX, double centerY, double centerZ) {
        // Each axis is checked on its own and inclusively, so a difference of exactly 1.1 still
        // matches. This is a box test, not a distance.
        return Math.abs(storedX - centerX) <= POSITION_EPSILON
                && Math.abs(storedY - centerY) <= POSITION_EPSILON
                && Math.abs(storedZ - centerZ) <= POSITION_EPSILON;
    }
}
