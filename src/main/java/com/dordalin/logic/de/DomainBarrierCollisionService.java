package com.dordalin.logic.de;

import com.dordalin.system.config.DordaLinConfigs;

import java.util.List;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Centralizes barrier shell detection for blocks near active domains.
 * <p>
 * Uses the actual {@link DomainExpansionEntityEntity} barrier position and
 * domain radius (core config + MapVariables).
 * </p>
 */
public final class DomainBarrierCollisionService {

    private static final ResourceLocation BARRIER_TAG =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier");

    private DomainBarrierCollisionService() {}

    /**
     * Determines whether a barrier block is part of the shell of a nearby active domain.
     * <p>
     * Returns {@code true} when:
     * <ul>
     *   <li>The block is a barrier tag block</li>
     *   <li>It lies within the horizontal radius of the closest active domain</li>
     *   <li>The block is NOT part of the lower floor of that domain</li>
     * </ul>
     * </p>
     *
     * @param state   the block state to check
     * @param reader  the block getter
     * @param pos     the block position
     * @return {@code true} if the block is a domain shell block
     */
    public static boolean isDomainBarrierShell(BlockState state, BlockGetter reader, BlockPos pos) {
        if (state == null || reader == null || pos == null) {
            return false;
        }
        if (!state.m_204336_(BlockTags.create(BARRIER_TAG))) {
            return false;
        }

        // Entity searches need a full Level, so any other BlockGetter makes the block count as
        // non-shell.
        Level level = reader instanceof Level ? (Level) reader : null;
        if (level == null) {
            return false;
        }

        // Find active domains near the block position
        double radius = getDomainRadius(level);
        // Domains are matched by centre distance, so the box is padded 4 blocks past the radius
        // and never smaller than 8. For example, radius 16 gives a half-size of 20, and radius 2
        // gives 8.
        double scanRadius = Math.max(radius + 4.0D, 8.0D);

        List<DomainExpansionEntityEntity> domains = level.m_6443_(
                DomainExpansionEntityEntity.class,
                new AABB(pos).m_82400_(scanRadius),
                ent -> ent != null && ent.m_6084_()
        );

        if (domains.isEmpty()) {
            return false;
        }

        // Find the closest domain to this barrier block
        double bestDist = Double.MAX_VALUE;
        double px = pos.m_123341_();
        double py = pos.m_123342_();
        double pz = pos.m_123343_();
        DomainExpansionEntityEntity bestDomain = null;

        for (DomainExpansionEntityEntity ent : domains) {
            // Centres are rounded to whole blocks so they line up with integer block coordinates.
            // For example, an entity at x 10.6 is treated as centre 11.
            double cx = Math.round(ent.m_20185_());
            double cy = Math.round(ent.m_20186_());
            double cz = Math.round(ent.m_20189_());
            double dx = px - cx;
            double dy = py - cy;
            double dz = pz - cz;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < bestDist) {
                bestDist = d2;
                bestDomain = ent;
            }
        }

        if (bestDomain == null) {
            return false;
        }

        // The block must be within the domain's effective radius
        double cx = Math.round(bestDomain.m_20185_());
        double cy = Math.round(bestDomain.m_20186_());
        double cz = Math.round(bestDomain.m_20189_());
        double dx = px - cx;
        double dz = pz - cz;
        double dist2d = Math.sqrt(dx * dx + dz * dz);

        // If the block is beyond the domain radius, it's not a shell block
        double maxRadius = radius;
        // The limit is strictly inside, so a block exactly at the radius is not shell.
        if (dist2d >= maxRadius) {
            return false;
        }

        // Check if the block is on the floor (near the domain's Y position in the floor region).
        // Only exclude LOWER floor area from shell override. Ceiling/side shell remains collidable.
        double floorY = cy;
        try {
            CompoundTag domaTag = bestDomain.getPersistentData();
            double yDoma = domaTag.m_128459_("y_pos_doma");
            // A stored value of zero is read as unset, so a floor at y 0 falls back to the rounded
            // entity Y.
            if (yDoma != 0.0D) {
                // This rounds half up, so 64.5 becomes 65.
                floorY = Math.floor(yDoma + 0.5D);
            }
        } catch (Throwable ignored) {
        }

        // Floor blocks are excluded only within half a block of floor Y and more than 2 blocks
        // inside the rim. With radius 16, a floor block at distance 14.5 still counts as shell.
        boolean isLowerFloor = Math.abs(py - floorY) < 0.5D && dist2d < (radius - 2.0D);
        if (isLowerFloor) {
            return false;
        }

        // This is a shell/wall/ceiling block within the domain radius
        return true;
    }

    // ═══════════════════ Internal helpers ═══════════════════

    private static double getDomainRadius(Level level) {
        double cfg = DordaLinConfigs.getDomainExpansionRadius();
        try {
            double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
            // The larger of the config radius and the map radius wins. A non-positive map value,
            // or any failure reading it, leaves the config value.
            return radius > 0.0D ? Math.max(cfg, radius) : cfg;
        } catch (Throwable ignored) {
            return cfg;
        }
    }
}
