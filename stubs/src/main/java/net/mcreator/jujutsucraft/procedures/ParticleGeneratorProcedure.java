// Stand-in for the host mod's ParticleGeneratorProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ParticleGeneratorProcedure {
    public static void execute(LevelAccessor world, double amount, double radius, double rotation, double speed, double x1, double x2, double y1, double y2, double z1, double z2, String particle) {
    }
}
