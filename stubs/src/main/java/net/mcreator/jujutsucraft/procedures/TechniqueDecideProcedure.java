// Stand-in for the host mod's TechniqueDecideProcedure: records the chosen technique's selection, name, cost and passiveness on the player's variables.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TechniqueDecideProcedure {
    public static void execute(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        double decided = Math.round(cost);
        if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
            decided = Math.round(cost * 0.5);
        vars.PlayerSelectCurseTechnique = playerSelect;
        vars.PlayerSelectCurseTechniqueName = name;
        vars.PlayerSelectCurseTechniqueCost = decided;
        vars.PassiveTechnique = passive;
        vars.syncPlayerVariables(entity);
    }
}
