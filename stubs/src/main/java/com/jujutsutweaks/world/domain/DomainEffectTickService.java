// Stand-in for the companion mod's DomainEffectTickService: how long an entity's domain expansion has been up.
package com.jujutsutweaks.world.domain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public final class DomainEffectTickService {
    private static final String START_KEY = "jjt_domain_start_tick";

    /**
     * Game ticks since the domain expansion effect was first seen on the entity (0 at the first read);
     * 0 without the effect, which also forgets the start.
     */
    public static int getDomainElapsedTicks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        CompoundTag data = entity.getPersistentData();
        MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domain == null || !entity.m_21023_(domain)) {
            data.m_128473_(START_KEY);
            return 0;
        }
        long now = entity.m_9236_().m_46467_();
        if (!data.m_128441_(START_KEY)) {
            data.m_128356_(START_KEY, now);
        }
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, now - data.m_128454_(START_KEY)));
    }
}
