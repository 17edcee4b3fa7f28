// Stand-in for the host mod's SkillDhruv1Procedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SkillDhruv1Procedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        if (world instanceof ServerLevel _level) {
            Entity entityinstance = entity.m_6095_().m_20615_(_level);
            if (entityinstance != null) {
                entityinstance.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                _level.m_7967_(entityinstance);
            }
        }
    }
}
