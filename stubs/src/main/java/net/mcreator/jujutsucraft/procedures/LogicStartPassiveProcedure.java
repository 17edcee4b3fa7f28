// Stand-in for the host mod's LogicStartPassiveProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class LogicStartPassiveProcedure {
    public static boolean execute(Entity entity) {
        return entity != null;
    }
}
