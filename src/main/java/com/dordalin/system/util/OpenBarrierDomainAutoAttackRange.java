package com.dordalin.system.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Derived effective radius for auto-attack targeting vs Open Barrier domain.
 */
public final class OpenBarrierDomainAutoAttackRange {

    private OpenBarrierDomainAutoAttackRange() {}

    /**
     * If {@code baseRadius <= 0}, reads the default domain radius from map variables
     * so auto-attack range never collapses to zero.
     */
    public static double expandRadiusIfOpenBarrier(double baseRadius, Entity entity) {
        double effectiveBase = baseRadius;
        // Only a non-positive base with a non-null entity is replaced. If the lookup throws, the
        // base is returned unchanged and may still be zero or negative.
        if (effectiveBase <= 0.0D && entity != null) {
            try {
                effectiveBase = JujutsucraftModVariables.MapVariables
                        .get(entity.m_9236_()).DomainExpansionRadius;
            } catch (Throwable ignored) {}
        }
        return effectiveBase;
    }
}
