// Stand-in for the host mod's PrayerSongOnEffectActiveTickProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public class PrayerSongOnEffectActiveTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        AABB box = new AABB(x - 8, y - 8, z - 8, x + 8, y + 8, z + 8);
        for (LivingEntity near : world.m_6443_(LivingEntity.class, box, e -> e != entity))
            near.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false));
    }
}
