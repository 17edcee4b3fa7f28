// Stand-in for the host mod's BulletCursePowerWhileBulletFlyingTickProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BulletCursePowerWhileBulletFlyingTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
        if (immediatesourceentity == null || immediatesourceentity.m_20194_() == null)
            return;
        String particle = "jujutsucraft:particle_curse_power_orange";
        immediatesourceentity.m_20194_().m_129892_().m_230957_(immediatesourceentity.m_20203_().m_81324_(), "particle " + particle + " ~ ~ ~ 0 0 0 0 1");
    }
}
