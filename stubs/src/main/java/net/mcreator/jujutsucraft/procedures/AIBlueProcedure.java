// Stand-in for the host mod's AIBlueProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class AIBlueProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double life = entity.getPersistentData().m_128459_("cnt1");
        double limit = entity.getPersistentData().m_128471_("Strong") ? 45.0 : 30.0;
        if (life > limit) {
            entity.m_20256_(Vec3.f_82478_);
            entity.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
        }
    }
}
