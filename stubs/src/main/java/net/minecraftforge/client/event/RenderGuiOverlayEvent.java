// Stand-in for Forge's RenderGuiOverlayEvent: posted around the drawing of each HUD layer.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiOverlayEvent extends Event {

    private final GuiGraphics guiGraphics;
    private final NamedGuiOverlay overlay;

    /**
     * Unlike Forge's event, this stub carries no window or partial tick, only the graphics and the
     * overlay.
     */
    protected RenderGuiOverlayEvent(GuiGraphics guiGraphics, NamedGuiOverlay overlay) {
        this.guiGraphics = guiGraphics;
        this.overlay = overlay;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public NamedGuiOverlay getOverlay() {
        return overlay;
    }

    /** After the layer is drawn. */
    public static class Post extends RenderGuiOverlayEvent {

        public Post(GuiGraphics guiGraphics, NamedGuiOverlay overlay) {
            super(guiGraphics, overlay);
        }
    }
}
