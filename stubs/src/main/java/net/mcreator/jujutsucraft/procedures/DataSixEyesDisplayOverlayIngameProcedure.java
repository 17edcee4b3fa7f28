// Stand-in for the host mod's DataSixEyesDisplayOverlayIngameProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class DataSixEyesDisplayOverlayIngameProcedure {
    public static boolean execute(Entity entity) {
        return false;
    }
}
