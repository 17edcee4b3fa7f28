// Stand-in for the host mod's KeyReverseCursedTechniqueOnKeyPressedProcedure: the reverse cursed technique key; it starts the technique (the effect) and nothing more.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class KeyReverseCursedTechniqueOnKeyPressedProcedure {
    public static void execute(Entity entity) {
        if (!(entity instanceof LivingEntity _livEnt))
            return;
        boolean cursedSpirit = entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "cursed_spirit")));
        if (_livEnt.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) && entity.getPersistentData().m_128459_("skill") != 0)
            return;
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "playsound minecraft:ui.button.click master @s");
        _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 100, 0, false, false));
    }
}
