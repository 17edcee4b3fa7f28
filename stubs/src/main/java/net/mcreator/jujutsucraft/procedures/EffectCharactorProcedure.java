// Stand-in for the host mod's EffectCharactorProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

public class EffectCharactorProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof Player _player)
            ItemHandlerHelper.giveItemToPlayer(_player, new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()));
    }
}
