// Stand-in for the host mod's GraveyardDomainActiveProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GraveyardDomainActiveProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "summon minecraft:zombie ~ ~ ~");
    }
}
