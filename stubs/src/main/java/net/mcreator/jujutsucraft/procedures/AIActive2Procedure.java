// Stand-in for the host mod's AIActive2Procedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class AIActive2Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        boolean canHeal = entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "cursed_spirit")));
        if (canHeal && entity.getPersistentData().m_128459_("cnt_rct") < 10 && entity instanceof Mob _mob && _mob.m_5448_() != null
                && LogicAttackProcedure.execute(world, entity, _mob.m_5448_()))
            KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
    }
}
