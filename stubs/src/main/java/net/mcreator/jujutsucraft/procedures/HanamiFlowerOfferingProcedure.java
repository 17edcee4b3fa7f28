// Stand-in for the host mod's HanamiFlowerOfferingProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class HanamiFlowerOfferingProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        BlockState state = world.m_8055_(BlockPos.m_274561_(x, y - 1, z));
        if (state.m_204336_(TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "dirt"))) && world instanceof ServerLevel _level)
            _level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get(), x, y, z, 5, 0.5, 0.5, 0.5, 0);
    }
}
