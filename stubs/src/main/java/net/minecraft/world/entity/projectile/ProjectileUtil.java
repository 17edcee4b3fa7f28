// Stand-in for Minecraft's ProjectileUtil: the nearest entity whose box a segment crosses.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    /** The nearest entity within the squared distance whose box the segment crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        EntityHitResult hit = m_37304_(shooter.m_9236_(), shooter, from, to, area, filter);
        return hit != null && hit.m_82443_().m_20238_(from) <= maxDistSqr ? hit : null;
    }

    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        Vec3 d = to.m_82546_(from);
        // Samples about four points per block rather than clipping exactly as Minecraft does, so a
        // box thinner than one step can be missed.
        int steps = Math.max(1, (int) Math.ceil(d.m_82553_() * 4));
        for (Entity e : level.m_6249_(shooter, area, filter)) {
            AABB box = e.m_20191_().m_82400_(0.3);
            for (int i = 0; i <= steps; i++) {
                Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
                if (box.m_82390_(p)) {
                    double dist = from.m_82557_(p);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = e;
                    }
                    break;
                }
            }
        }
        return best == null ? null : new EntityHitResult(best);
    }
}
