// Stand-in for the host mod's SummonNueProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SummonNueProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (!vars.PlayerSelectCurseTechniqueName.equals(Component.m_237115_("entity.jujutsucraft.nue").getString()))
            return;
        if (world instanceof ServerLevel _level) {
            Entity entityinstance = JujutsucraftModEntities.NUE.get().m_20615_(_level);
            if (entityinstance != null) {
                entityinstance.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
                _level.m_7967_(entityinstance);
            }
        }
    }
}
