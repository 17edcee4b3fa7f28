// Stand-in for the host mod's TechniqueBluePunchProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TechniqueBluePunchProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        double charge = Math.min(entity.getPersistentData().m_128459_("cnt1"), 13.0);
    }
}
