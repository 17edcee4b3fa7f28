// Stand-in for blaze3d's RenderSystem: render state setters that do nothing, as nothing is drawn.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }
}
