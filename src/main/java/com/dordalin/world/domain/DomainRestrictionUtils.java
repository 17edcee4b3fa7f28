/*
 * Reports whether a living entity has any of the NEUTRALIZATION, DOMAIN_EXPANSION or SIMPLE_DOMAIN
 * effects.
 */
package com.dordalin.world.domain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;

public class DomainRestrictionUtils {

    public static boolean isRestricted(LivingEntity entity) {
        if (entity == null) return false;
        // A null entity, an effect that resolves to null, or any Throwable during the lookup all
        // count as not restricted.
        try {
            var neutralization = JujutsucraftModMobEffects.NEUTRALIZATION.get();
            var domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            var simpleDomain = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();

            return (neutralization != null && entity.m_21023_(neutralization)) ||
                   (domainExpansion != null && entity.m_21023_(domainExpansion)) ||
                   (simpleDomain != null && entity.m_21023_(simpleDomain));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
