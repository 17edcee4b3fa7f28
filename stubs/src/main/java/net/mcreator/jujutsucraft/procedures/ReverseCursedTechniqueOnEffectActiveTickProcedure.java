// Stand-in for the host mod's ReverseCursedTechniqueOnEffectActiveTickProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class ReverseCursedTechniqueOnEffectActiveTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        vars.PlayerCursePowerChange = vars.PlayerCursePowerChange - 1;
        vars.syncPlayerVariables(entity);
        boolean pressM = entity.getPersistentData().m_128471_("PRESS_M");
        boolean cursedSpirit = entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "cursed_spirit")));
        if (entity instanceof LivingEntity _livEnt)
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 20, 0, false, false));
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "effect give @s minecraft:instant_health 1 0 true");
        if (entity instanceof Mob _mob && _mob.m_5448_() != null && LogicAttackProcedure.execute(world, entity, _mob.m_5448_())) {
            Entity target = _mob.m_5448_();
            target.m_6469_(new DamageSource(entity.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("minecraft", "magic")))), 1);
        }
    }
}
