// Stand-in for the host mod's SummonRabbitEscapeProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SummonRabbitEscapeProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        if (world instanceof ServerLevel _level) {
            Entity entityinstance = JujutsucraftModEntities.RABBIT_ESCAPE.get().m_20615_(_level);
            if (entityinstance != null) {
                entityinstance.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
                _level.m_7967_(entityinstance);
            }
        }
        if (world instanceof ServerLevel _level)
            _level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get(), x, y, z, 5, 0.5, 0.5, 0.5, 0);
    }
}
