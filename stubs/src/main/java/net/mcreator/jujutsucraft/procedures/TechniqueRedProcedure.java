// Stand-in for the host mod's TechniqueRedProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TechniqueRedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double charge = entity.getPersistentData().m_128459_("cnt5");
        if (charge < 20.0)
            entity.getPersistentData().m_128347_("cnt5", charge + 1);
    }
}
