// Stand-in for the host mod's AIPurpleProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AIPurpleProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double size = ReturnEntitySizeProcedure.execute(entity);
        if (entity.getPersistentData().m_128459_("cnt1") > 100 * size)
            entity.m_146870_();
    }
}
