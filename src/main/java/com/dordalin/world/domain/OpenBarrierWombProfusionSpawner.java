/*
 * Spawns one womb-profusion entity for an open-barrier domain at a fixed cnt1 timing.
 * spawnIfNeeded chains its checks in order: a server level, an open barrier, the spawn timing, and
 * no womb-profusion tagged with this owner near the domain centre. The spawn turns the owner
 * toward the centre, lowers the placement height to the floor below, and places the entity offset
 * from the centre along the owner's yaw. It then restores the owner's rotation and writes a new
 * y_pos_doma.
 */
package com.dordalin.world.domain;

import com.dordalin.system.constant.DordaLinConstants;

import java.util.function.Consumer;

import net.mcreator.jujutsucraft.entity.EntityWombProfusionEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RotateEntityProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OpenBarrierWombProfusionSpawner {
    /**
     * The cnt1 value at normal build speed; the remap lets faster builds still hit it once, and
     * the state key records that the early trigger already fired.
     */
    private static final double WOMB_PROFUSION_SPAWN_BASE_CNT1 = 34.0;
    private static final String WOMB_TRIGGER_STATE_KEY = "jja_openbarrier_womb_profusion_accel_triggered";

    private OpenBarrierWombProfusionSpawner() {
    }

    public static void spawnIfNeeded(LevelAccessor world, Entity owner) {
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        if (owner == null) {
            return;
        }
        if (!isOpenBarrierDomain(owner)) {
            return;
        }

        if (!hasReachedSpawnTiming(owner)) {
            return;
        }

        Vec3 center = getDomainCenter(owner);
        // The search spans at least 48 blocks, or three times the radius when that is larger: a
        // radius of 22 gives 66.
        if (hasWombProfusionEntity(level, center, owner, Math.max(48.0, getDomainRadius(level) * 3.0))) {
            return;
        }

        spawnLikeGetoOpenBarrier(level, owner, center);
    }

    /**
     * With multiplier 2, raw cnt1 17 crosses 34 within one tick (16×2 < 34 ≤ 17×2), so it is
     * remapped to 34 and the state key is set. When raw cnt1 later reaches 34 the remap returns
     * 35, so the timing is not met a second time. With multiplier 1, only a raw 34 matches.
     */
    private static boolean hasReachedSpawnTiming(Entity owner) {
        double rawCnt1 = owner.getPersistentData().m_128459_("cnt1");
        if (rawCnt1 <= 0.0) {
            return false;
        }
        double remapped = DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                owner, "cnt1", rawCnt1, WOMB_PROFUSION_SPAWN_BASE_CNT1, WOMB_TRIGGER_STATE_KEY
        );
        return Math.abs(remapped - WOMB_PROFUSION_SPAWN_BASE_CNT1) <= 1.0e-6;
    }

    private static void spawnLikeGetoOpenBarrier(ServerLevel level, Entity owner, Vec3 center) {
        if (center == null) {
            return;
        }

        // The rotation is saved so it can be restored after the spawn, which borrows the owner's
        // yaw to aim the new entity.
        float originalYaw = owner.m_146908_();
        float originalPitch = owner.m_146909_();
        try {
            // A failed rotation is only logged, and the code continues with whatever yaw the owner
            // has.
            RotateEntityProcedure.execute(center.f_82479_, center.f_82480_, center.f_82481_, owner);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("spawnLikeGetoOpenBarrier: rotate owner failed", t);
        }
        // Pitch is zeroed and the yaw is copied to m_5616_, m_5618_ and the two LivingEntity
        // fields, so all of them agree before the yaw is used for placement.
        owner.m_146922_(owner.m_146908_());
        owner.m_146926_(0.0F);
        owner.m_5616_(owner.m_146908_());
        owner.m_5618_(owner.m_146908_());
        if (owner instanceof LivingEntity livingOwner) {
            livingOwner.f_20886_ = livingOwner.m_146908_();
            livingOwner.f_20884_ = livingOwner.m_146908_();
        }

        double yPos = center.f_82480_;
        // Steps down one block while the block below passes m_60795_. It stops after 100 steps, or
        // at y 0.
        for (int i = 0; i < 100; i++) {
            if (level.m_8055_(BlockPos.m_274561_(center.f_82479_, yPos - 1.0, center.f_82481_)).m_60795_()) {
                yPos -= 1.0;
                if (yPos <= 0.0) {
                    yPos = 0.0;
                    break;
                }
                continue;
            }
            break;
        }

        // With the pitch term cos 0 equal to 1, the offset is radius minus 6 along yaw plus 90
        // degrees: a radius of 22 puts the spawn 16 blocks from the centre horizontally.
        double radius = getDomainRadius(level);
        double yawRad = Math.toRadians(owner.m_146908_() + 90.0F);
        double xPos = center.f_82479_ - Math.cos(yawRad) * Math.cos(Math.toRadians(0.0)) * (radius - 6.0);
        double zPos = center.f_82481_ - Math.sin(yawRad) * Math.cos(Math.toRadians(0.0)) * (radius - 6.0);

        // A zero NameRanged is replaced with a random value, which the spawned entity copies into
        // NameRanged_ranged.
        if (owner.getPersistentData().m_128459_("NameRanged") == 0.0) {
            owner.getPersistentData().m_128347_("NameRanged", Math.random());
        }

        // If the result is null, the entity setup is skipped, but the height write and rotation
        // restore below still run.
        Entity entityinstance = ((EntityType) JujutsucraftModEntities.ENTITY_WOMB_PROFUSION.get())
                .m_262451_(level, (CompoundTag) null, (Consumer<Entity>) null, BlockPos.m_274561_(xPos, yPos, zPos), MobSpawnType.MOB_SUMMONED, false, false);
        if (entityinstance != null) {
            entityinstance.m_146922_(owner.m_146908_());
            entityinstance.m_146926_(0.0F);
            entityinstance.m_5616_(entityinstance.m_146908_());
            entityinstance.m_5618_(entityinstance.m_146908_());
            entityinstance.m_20331_(true);
            if (entityinstance instanceof LivingEntity spawned) {
                spawned.f_20886_ = spawned.m_146908_();
                spawned.f_20884_ = spawned.m_146908_();
            }
            entityinstance.getPersistentData().m_128347_("NameRanged_ranged", owner.getPersistentData().m_128459_("NameRanged"));
            // OWNER_UUID is the link that hasWombProfusionEntity searches for to prevent a second
            // spawn.
            entityinstance.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
            level.m_7967_(entityinstance);
        }

        // Stored one block above the floor the loop found, replacing any earlier y_pos_doma.
        owner.getPersistentData().m_128347_("y_pos_doma", yPos + 1.0);

        // Restores the saved yaw and pitch and re-syncs the head and body values to that yaw.
        owner.m_146922_(originalYaw);
        owner.m_146926_(originalPitch);
        owner.m_5616_(owner.m_146908_());
        owner.m_5618_(owner.m_146908_());
        if (owner instanceof LivingEntity livingOwnerAgain) {
            livingOwnerAgain.f_20886_ = livingOwnerAgain.m_146908_();
            livingOwnerAgain.f_20884_ = livingOwnerAgain.m_146908_();
        }
    }

    /**
     * Same test as the blindness service: an amplified DOMAIN_EXPANSION effect, otherwise a
     * positive cnt2. Non-living owners use only cnt2.
     */
    private static boolean isOpenBarrierDomain(Entity owner) {
        if (owner instanceof LivingEntity living) {
            try {
                var domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                if (domain != null) {
                    var inst = living.m_21124_(domain);
                    if (inst != null && inst.m_19564_() > 0) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("isOpenBarrierDomain: effect check failed", t);
            }
            return owner.getPersistentData().m_128459_("cnt2") > 0.0;
        }
        return owner.getPersistentData().m_128459_("cnt2") > 0.0;
    }

    private static Vec3 getDomainCenter(Entity owner) {
        CompoundTag tag = owner.getPersistentData();
        // All three coordinates must be present; a partial set falls back to the owner's position.
        if (tag.m_128441_("x_pos_doma") && tag.m_128441_("y_pos_doma") && tag.m_128441_("z_pos_doma")) {
            return new Vec3(
                    tag.m_128459_("x_pos_doma"),
                    tag.m_128459_("y_pos_doma"),
                    tag.m_128459_("z_pos_doma")
            );
        }
        return owner.m_20182_();
    }

    /**
     * OWNER_UUID can match through m_128342_ against m_20148_ or as the string form of m_20148_,
     * and either match counts.
     */
    private static boolean hasWombProfusionEntity(ServerLevel level, Vec3 center, Entity owner, double searchRadius) {
        if (center == null || owner == null) {
            return false;
        }
        AABB box = new AABB(center, center).m_82400_(searchRadius);
        String ownerStr = owner.m_20148_().toString();
        for (EntityWombProfusionEntity entity : level.m_45976_(EntityWombProfusionEntity.class, box)) {
            CompoundTag tag = entity.getPersistentData();
            if (tag.m_128403_("OWNER_UUID") && owner.m_20148_().equals(tag.m_128342_("OWNER_UUID"))) {
                return true;
            }
            if (tag.m_128441_("OWNER_UUID") && ownerStr.equals(tag.m_128461_("OWNER_UUID"))) {
                return true;
            }
        }
        return false;
    }

    private static double getDomainRadius(LevelAccessor world) {
        // Read directly from the map variables, with no config lookup or positivity check.
        return JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
    }
}
