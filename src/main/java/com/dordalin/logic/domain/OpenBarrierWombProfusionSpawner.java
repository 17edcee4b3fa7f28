package com.dordalin.logic.domain;

import com.dordalin.constant.DordaLinConstants;

import java.util.function.Consumer;

import net.mcreator.jujutsucraft.entity.EntityWombProfusionEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns {@link EntityWombProfusionEntity} for Open Barrier domains.
 */
public final class OpenBarrierWombProfusionSpawner {

    private OpenBarrierWombProfusionSpawner() {
    }

    /**
     * Ensures there is at least one Womb Profusion caster near the domain center for an Open Barrier domain.
     *
     * @param world     World.
     * @param owner     Domain owner entity (normally the caster).
     */
    public static void spawnIfNeeded(LevelAccessor world, Entity owner) {
        if (!(world instanceof ServerLevel serverLevel)) return;
        if (owner == null) return;

        if (!isOpenBarrierDomain(owner)) return;

        // Only apply once the domain has been fully established.
        final double cnt1 = owner.getPersistentData().m_128459_("cnt1");
        // Nothing happens until cnt1 reaches 34. A missing key reads as 0, so an owner without
        // cnt1 never spawns anything.
        if (cnt1 < 34.0) return;

        // Avoid duplicates if the entity already exists (uuid-based only).
        final double baseRadius = JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius;
        // The search is wider than the barrier so that an existing caster placed near the edge
        // still counts. Radius 22 gives 66; any radius up to 16 gives the 48 floor.
        final double searchRadius = Math.max(48.0, baseRadius * 3.0);

        final Vec3 center = getDomainCenter(owner);
        if (hasWombProfusionEntity(serverLevel, center, owner, searchRadius)) return;

        // Spawn inside the barrier edge, behind the owner's facing.
        final double spawnDistance = Math.max(0.0, baseRadius - 6.0);
        final float yaw = owner.m_146908_();
        // Adding 90 degrees turns yaw into the facing vector (cos, sin) on x/z, and subtracting it
        // steps backwards. Yaw 0 faces +Z, so the spawn lands at center z minus spawnDistance.
        final double yawRad = Math.toRadians(yaw + 90.0F);
        double xPos = center.f_82479_ - Math.cos(yawRad) * spawnDistance;
        double zPos = center.f_82481_ - Math.sin(yawRad) * spawnDistance;
        double yPos = center.f_82480_;

        // Find floor below spawn point.
        for (int i = 0; i < 100; i++) {
            BlockPos below = BlockPos.m_274561_(xPos, yPos - 1.0, zPos);
            if (serverLevel.m_8055_(below).m_60838_(serverLevel, below)) break;
            yPos--;
            if (yPos <= serverLevel.m_141937_()) {
                yPos = serverLevel.m_141937_();
                break;
            }
        }

        // Ensure the owner has a NameRanged value.
        if (owner.getPersistentData().m_128459_("NameRanged") == 0.0) {
            owner.getPersistentData().m_128347_("NameRanged", Math.random());
        }

        // Spawned with no item or player and no extra placement offsets. A null result ends the
        // call with no tags written.
        Entity entityinstance = ((EntityType) JujutsucraftModEntities.ENTITY_WOMB_PROFUSION.get()).m_262451_(serverLevel,
                (CompoundTag) null, (Consumer<Entity>) null, BlockPos.m_274561_(xPos, yPos, zPos), MobSpawnType.MOB_SUMMONED, false,
                false);
        if (entityinstance == null) return;

        entityinstance.m_146922_(serverLevel.m_213780_().m_188501_() * 360.0F);
        entityinstance.m_20331_(true); // No gravity
        // Force exact spawn rotation (may still be overridden by entity code).
        entityinstance.m_146922_(yaw);
        entityinstance.m_146926_(0.0F);
        entityinstance.m_5616_(yaw);
        entityinstance.m_5618_(yaw);

        // Copy NameRanged from owner to entity as NameRanged_ranged.
        double nameRanged = owner.getPersistentData().m_128459_("NameRanged");
        entityinstance.getPersistentData().m_128347_("NameRanged_ranged", nameRanged);

        entityinstance.getPersistentData().m_128362_("OWNER_UUID", owner.m_20148_());
        // Also store the UUID as a string under the same key (replaces the UUID tag).
        entityinstance.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());

        // The entity is added only after its owner tags are set, so a lookup never finds it
        // without them.
        serverLevel.m_7967_((Entity) entityinstance);

        // Record the domain height from the spawn floor.
        owner.getPersistentData().m_128347_("y_pos_doma", yPos + 1.0);
    }

    // ─────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────

    private static boolean isOpenBarrierDomain(Entity owner) {
        // True when the DOMAIN_EXPANSION effect has an amplifier above 0. Otherwise, or if the
        // check throws, cnt2 above 0 decides. Non-living owners use only cnt2.
        if (owner instanceof LivingEntity living) {
            try {
                MobEffect domain = (MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                if (domain != null) {
                    MobEffectInstance inst = living.m_21124_(domain);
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
        var tag = owner.getPersistentData();
        // All three keys must exist; if any one is missing, the owner's current position is used
        // instead.
        if (tag.m_128441_("x_pos_doma") && tag.m_128441_("y_pos_doma") && tag.m_128441_("z_pos_doma")) {
            return new Vec3(
                    tag.m_128459_("x_pos_doma"),
                    tag.m_128459_("y_pos_doma"),
                    tag.m_128459_("z_pos_doma"));
        }
        return owner.m_20182_();
    }

    private static boolean hasWombProfusionEntity(ServerLevel world, Vec3 center, Entity owner, double radius) {
        if (center == null || owner == null) return false;

        // The box is a cube reaching radius blocks from the center on every axis.
        AABB box = new AABB(center, center).m_82400_(radius);
        String ownerStr = owner.m_20148_().toString();

        // Only casters tagged with this owner count. The UUID form and the string form under
        // OWNER_UUID are both accepted.
        for (EntityWombProfusionEntity entity : world.m_45976_(EntityWombProfusionEntity.class, box)) {
            CompoundTag tag = entity.getPersistentData();
            if (tag.m_128403_("OWNER_UUID") && owner.m_20148_().equals(tag.m_128342_("OWNER_UUID"))) return true;
            if (tag.m_128441_("OWNER_UUID") && ownerStr.equals(tag.m_128461_("OWNER_UUID"))) return true;
        }
        return false;
    }
}
