// Stand-in for the host mod's AIShikigamiDhruvLakdawallaProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AIShikigamiDhruvLakdawallaProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        // The barrier block at the position records who raised it.
        BlockEntity blockEntity = world.m_7702_(BlockPos.m_274561_(x, y, z));
        if (blockEntity != null)
            blockEntity.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
    }
}
