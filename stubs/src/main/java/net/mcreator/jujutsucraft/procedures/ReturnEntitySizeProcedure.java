// Stand-in for the host mod's ReturnEntitySizeProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class ReturnEntitySizeProcedure {
    public static double execute(Entity entity) {
        return 1;
    }
}
