// Stand-in for the host mod's AIBlueRedProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AIBlueRedProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        boolean expired = !entity.m_6084_() || entity.getPersistentData().m_128459_("cnt1") > 18.0;
    }
}
