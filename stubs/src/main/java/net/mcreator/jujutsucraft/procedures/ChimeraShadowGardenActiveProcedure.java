// Stand-in for the host mod's ChimeraShadowGardenActiveProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ChimeraShadowGardenActiveProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        // The domain centre comes first, so the range the mod rescales on store is local 14.
        double centerX = entity.getPersistentData().m_128459_("x_pos_doma");
        double centerY = entity.getPersistentData().m_128459_("y_pos_doma");
        double centerZ = entity.getPersistentData().m_128459_("z_pos_doma");
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        entity.getPersistentData().m_128347_("range", range);
    }
}
