// Stand-in for the host mod's ItadoriDomainExpansionProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ItadoriDomainExpansionProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
    }
}
