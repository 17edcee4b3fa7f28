// Stand-in for the host mod's ReturnConfigForceRandomCursedTechniqueProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.JujutsucraftConfig;

public class ReturnConfigForceRandomCursedTechniqueProcedure {
    public static boolean execute() {
        return JujutsucraftConfig.forceRandomCursedTechnique.get();
    }
}
