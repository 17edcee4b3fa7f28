// Stand-in for the host mod's MalevolentShrineProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MalevolentShrineProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "effect give @s slowness 1 10 true");
    }
}
