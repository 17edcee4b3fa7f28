// Stand-in for the host mod's AuthenticMutualLoveActiveProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public class AuthenticMutualLoveActiveProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        IItemHandler handler = entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
        if (handler != null && handler.getSlots() > 0) {
            ItemStack copied = handler.getStackInSlot(0);
        }
        double swords = Math.ceil(range / 4) + Math.ceil(range / 8);
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "summon minecraft:zombie ~ ~ ~");
    }
}
