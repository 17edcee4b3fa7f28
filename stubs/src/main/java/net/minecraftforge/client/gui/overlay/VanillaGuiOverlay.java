// Stand-in for Forge's VanillaGuiOverlay: the game's own HUD layers.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.type = new NamedGuiOverlay(ResourceLocation.fromNamespaceAndPath("minecraft", id));
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
