// Stand-in for the host mod's KeyStartTechniqueOnKeyReleasedProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class KeyStartTechniqueOnKeyReleasedProcedure {
    public static void execute(Entity entity) {
    }
}
