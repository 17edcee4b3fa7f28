// Stand-in for the host mod's HollowPurpleProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class HollowPurpleProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean cooldown = entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        if (cooldown || vars.PlayerCursePower < 100)
            return;
        double charge = entity.getPersistentData().m_128459_("cnt6");
        if (charge < 20.0) {
            if (entity.m_6144_() && charge < 19.0)
                entity.getPersistentData().m_128347_("cnt6", 19.0);
            return;
        }
        if (world instanceof ServerLevel _level) {
            Entity entityinstance = JujutsucraftModEntities.PURPLE.get().m_20615_(_level);
            if (entityinstance != null) {
                entityinstance.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
                _level.m_7967_(entityinstance);
            }
        }
        if (world instanceof ServerLevel _level)
            _level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(), x, y, z, 5, 0.5, 0.5, 0.5, 0);
    }
}
