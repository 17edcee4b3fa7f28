// Stand-in for the host mod's BlockDestroyAllDirectionProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BlockDestroyAllDirectionProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        boolean ammo = entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo")));
        boolean barrier = world.m_8055_(BlockPos.m_274561_(x, y, z)).m_204336_(TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier")));
    }
}
