// Stand-in for the host mod's OTechniqueNameProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

public class OTechniqueNameProcedure {
    public static String execute(Entity entity) {
        if (entity == null)
            return "";
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerSelectCurseTechniqueName;
    }
}
