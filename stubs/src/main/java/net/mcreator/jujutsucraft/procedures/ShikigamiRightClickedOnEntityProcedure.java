// Stand-in for the host mod's ShikigamiRightClickedOnEntityProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ShikigamiRightClickedOnEntityProcedure {
    public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
        if (entity == null || sourceentity == null)
            return;
        String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
        boolean dismiss = owner.equals(sourceentity.m_20149_()) && sourceentity.m_6144_();
    }
}
