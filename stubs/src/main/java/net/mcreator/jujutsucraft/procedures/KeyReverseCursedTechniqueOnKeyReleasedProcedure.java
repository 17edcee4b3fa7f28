// Stand-in for the host mod's KeyReverseCursedTechniqueOnKeyReleasedProcedure: releasing the reverse cursed technique key ends the technique (its effect) and nothing more.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class KeyReverseCursedTechniqueOnKeyReleasedProcedure {
    public static void execute(Entity entity) {
        if (entity instanceof LivingEntity _livEnt)
            _livEnt.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
    }
}
