// Stand-in for the host mod's SelectTechniqueButtonMessage: the button handler the mod hooks (the host's own handling is not rebuilt).
package net.mcreator.jujutsucraft.network;

import java.util.HashMap;

import net.minecraft.world.entity.player.Player;

public class SelectTechniqueButtonMessage {
    public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z, HashMap<String, Object> textstate) {
    }
}
