// Stand-in for the host mod's CursedTechniqueFushiguroProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class CursedTechniqueFushiguroProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (Component.m_237115_("item.jujutsucraft.mahoraga_wheel_helmet").getString().equals(vars.PlayerSelectCurseTechniqueName)
                && entity instanceof Player _player)
            _player.m_150109_().f_35975_.set(3, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
    }
}
