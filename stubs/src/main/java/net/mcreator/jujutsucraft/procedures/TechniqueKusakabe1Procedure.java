// Stand-in for the host mod's TechniqueKusakabe1Procedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TechniqueKusakabe1Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double range = Math.min(entity.getPersistentData().m_128459_("cnt1"), 16.0);
    }
}
