// Stand-in for the host mod's DomainExpansionCreateBarrierProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public class DomainExpansionCreateBarrierProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        entity.getPersistentData().m_128347_("cnt2", entity.getPersistentData().m_128459_("cnt2") + 1);
        AABB box = new AABB(x - range, y - range, z - range, x + range, y + range, z + range);
        List<Entity> inside = world.m_6443_(Entity.class, box, e -> true).stream().toList();
        List<Entity> pushed = inside.stream().filter(e -> e != entity).toList();
        if (entity instanceof LivingEntity _livEnt) {
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0, false, false));
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0, false, false, true));
        }
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (entity.getPersistentData().m_128471_("Failed")) {
            vars.PlayerCursePowerChange = vars.PlayerCursePowerChange + vars.PlayerSelectCurseTechniqueCost;
            vars.syncPlayerVariables(entity);
        }
        DomainExpansionBattleProcedure.execute(world, x, y, z, entity);
    }
}
