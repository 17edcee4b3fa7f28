// Stand-in for the host mod's UnlimitedVoidActiveProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class UnlimitedVoidActiveProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        ParticleGeneratorProcedure.execute(world, 10, range, 0, 1, entity.m_20185_(), entity.m_20185_(), entity.m_20186_(), entity.m_20186_(), entity.m_20189_(), entity.m_20189_(), "minecraft:end_rod");
        if (entity instanceof LivingEntity _livEnt)
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 200, 0, false, false));
    }
}
