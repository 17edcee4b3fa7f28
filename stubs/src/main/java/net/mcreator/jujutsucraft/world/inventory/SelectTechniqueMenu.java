// Stand-in for the host mod's SelectTechniqueMenu: only its shared text state, which the mod fills.
package net.mcreator.jujutsucraft.world.inventory;

import java.util.HashMap;

public class SelectTechniqueMenu {
    public static final HashMap<String, Object> guistate = new HashMap<>();
}
