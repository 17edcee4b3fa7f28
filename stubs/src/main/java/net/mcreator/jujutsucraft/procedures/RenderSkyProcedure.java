// Stand-in for the host mod's RenderSkyProcedure: a client procedure the mod hooks; nothing is drawn.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class RenderSkyProcedure {
    public static boolean execute(Event event, Entity entity) {
        return false;
    }

    public static void renderSky(boolean sky, boolean sun, boolean moon, boolean stars, boolean clouds, boolean fog) {
    }

    public static void renderSkybox(float yaw, float pitch, float roll, int color, boolean constant) {
    }

    public static void renderSunlights(int color) {
    }
}
