// Stand-in for Minecraft's TargetingConditions: a target predicate.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    /** test: whether the attacker may take the target (the mod's targeting hook sits at its head). */
    public boolean m_26885_(LivingEntity attacker, LivingEntity target) {
        return target != null && target != attacker && target.m_6084_();
    }
}
