// Stand-in for the host mod's common config: the one option the mod reads.
package net.mcreator.jujutsucraft;

import net.minecraftforge.common.ForgeConfigSpec;

public class JujutsucraftConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue forceRandomCursedTechnique =
            BUILDER.define("forceRandomCursedTechnique", false);
}
