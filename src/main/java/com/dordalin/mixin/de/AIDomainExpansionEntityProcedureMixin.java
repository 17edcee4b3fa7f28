/*
 * Before the entity's domain procedure runs, clears its Break flag and cnt_life2 value when a
 * nearby living entity has the domain expansion effect and a stored domain position at this
 * entity's stored center. isDomainEffectActive does the search: it reads the center from this
 * entity's x_pos, y_pos and z_pos data and compares it with each candidate's x_pos_doma,
 * y_pos_doma and z_pos_doma through positionsMatch.
 */
package com.dordalin.mixin.de;

import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIDomainExpansionEntityProcedure.class, remap = false)
public class AIDomainExpansionEntityProcedureMixin {

    /**
     * Per-axis tolerance in blocks, compared with <=, so a position 1.0 off on each axis still
     * matches but one 1.2 off on any axis does not.
     */
    private static final double POSITION_EPSILON = 1.1;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world == null || entity == null) return;
        // Only an entity with Break set or a positive cnt_life2 goes on to the search; with
        // neither there is nothing to clear.
        if (!entity.getPersistentData().m_128471_("Break")
                && entity.getPersistentData().m_128459_("cnt_life2") <= 0.0) {
            return;
        }

        boolean inInfinitySpace = isDomainEffectActive(world, entity);

        if (inInfinitySpace) {
            // Both values are reset before the original procedure body runs, so that body already
            // sees the cleared state in this same call.
            CompoundTag data = entity.getPersistentData();
            data.m_128379_("Break", false);
            data.m_128347_("cnt_life2", 0.0);
        }
    }

    private static boolean isDomainEffectActive(LevelAccessor world, Entity domainEntity) {
        if (!(world instanceof Level level)) return false;

        MobEffect domainEffect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domainEffect == null) return false;

        CompoundTag data = domainEntity.getPersistentData();
        double centerX = data.m_128459_("x_pos");
        double centerY = data.m_128459_("y_pos");
        double centerZ = data.m_128459_("z_pos");

        double baseRadius = 0.0;
        // If the map variables can't be read, the radius stays 0.0 and the search box falls back
        // to its minimum size.
        try {
            JujutsucraftModVariables.MapVariables mapVars = JujutsucraftModVariables.MapVariables.get(world);
            baseRadius = mapVars.DomainExpansionRadius;
        } catch (Exception e) {
            // radius stays at 0.0
        }

        double effectiveRadius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(baseRadius, domainEntity);
        // Doubles the radius and pads it by 4, with 8 as the floor: a radius of 0 gives 8, and a
        // radius of 16 gives 36.
        double searchRadius = Math.max(8.0, effectiveRadius * 2.0 + 4.0);

        Vec3 center = new Vec3(centerX, centerY, centerZ);
        AABB searchBox = new AABB(center, center).m_82400_(searchRadius);

        for (LivingEntity living : level.m_45976_(LivingEntity.class, searchBox)) {
            if (!living.m_21023_(domainEffect)) continue;

            CompoundTag livingData = living.getPersistentData();

            double px = livingData.m_128459_("x_pos_doma");
            double py = livingData.m_128459_("y_pos_doma");
            double pz = livingData.m_128459_("z_pos_doma");

            // The first effect holder whose stored domain position is within tolerance of this
            // center ends the scan with true.
            if (positionsMatch(px, py, pz, centerX, centerY, centerZ)) {
                return true;
            }
        }

        return false;
    }

    private static boolean positionsMatch(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Math.abs(x1 - x2) <= POSITION_EPSILON
                && Math.abs(y1 - y2) <= POSITION_EPSILON
                && Math.abs(z1 - z2) <= POSITION_EPSILON;
    }
}
