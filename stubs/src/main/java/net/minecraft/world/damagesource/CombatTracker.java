// Stand-in for Minecraft's CombatTracker: words the death message of a living entity from its last hit.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /**
     * getDeathMessage: "death.attack.<message id>" of the last damage with the victim's name, or
     * "death.attack.<message id>.player" with the killer's name too when another entity caused it.
     */
    public Component m_19293_() {
        DamageSource source = mob.m_21225_();
        if (source == null) return Component.m_237110_("death.attack.generic", mob.m_5446_());
        String key = "death.attack." + source.m_19385_();
        Entity killer = source.m_7639_();
        if (killer != null && killer != mob) return Component.m_237110_(key + ".player", mob.m_5446_(), killer.m_5446_());
        return Component.m_237110_(key, mob.m_5446_());
    }
}
