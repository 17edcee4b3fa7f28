/*
 * Shows a fixed 419 by 246 team selection panel for TeamChangerMenu with three buttons, each of
 * which sends a TeamChangerSelectionPacket carrying 0, 1 or 2 to the server and then closes the
 * screen. The size set in the constructor drives the background draw, and the left and top offsets
 * place the buttons relative to the panel. The title and button labels come from translation keys,
 * so their text lives in language files rather than here.
 */
package com.dordalin.client.gui;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TeamChangerSelectionPacket;
import com.dordalin.world.inventory.TeamChangerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Team selection screen:
 *   - 419x246 background using the select_technique texture
 *   - 3 side-by-side buttons, each sending a TeamChangerSelectionPacket and closing the screen
 */
public class TeamChangerScreen extends AbstractContainerScreen<TeamChangerMenu> {

    /**
     * The texture comes from the jujutsucraft namespace, not dordalin, so this screen needs that
     * resource to be present.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "textures/screens/select_technique.png");

    public TeamChangerScreen(TeamChangerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The background draw passes these same two fields as both the drawn size and the texture
        // size, so the image is drawn unscaled at 419 by 246.
        this.f_97726_ = 419;
        this.f_97727_ = 246;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Every button position is an offset from these two values, so the buttons move with the
        // panel; the three buttons sit edge to edge on one row at top plus 60, spanning left plus
        // 40 to left plus 380.
        int left = this.f_97735_;
        int top  = this.f_97736_;

        // Jujutsu Sorcerer
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dordalin.team_changer.jujutsu_sorcerer"),
                b -> {
                    // Only the number reaches the server, not the label, so reordering the buttons
                    // without changing these indices changes which selection is sent.
                    DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(0));
                    // The packet goes out before the closing steps; the same send-then-close
                    // sequence repeats in every button handler.
                    if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
                    this.f_96541_.m_91152_(null);
                })
                .m_252987_(left + 40, top + 60, 110, 20)
                .m_253136_()
        );

        // Curse User
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dordalin.team_changer.curse_user"),
                b -> {
                    DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(1));
                    if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
                    this.f_96541_.m_91152_(null);
                })
                .m_252987_(left + 150, top + 60, 110, 20)
                .m_253136_()
        );

        // Cursed Spirit
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dordalin.team_changer.cursed_spirit"),
                b -> {
                    DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(2));
                    if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
                    this.f_96541_.m_91152_(null);
                })
                .m_252987_(left + 260, top + 60, 120, 20)
                .m_253136_()
        );
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        // A region origin of 0,0 and texture dimensions equal to the drawn size mean the whole
        // image is copied once at the panel's top-left corner.
        guiGraphics.m_280163_(TEXTURE,
                this.f_97735_, this.f_97736_,
                0.0F, 0.0F,
                this.f_97726_, this.f_97727_,
                this.f_97726_, this.f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title draws at 12,12 in an opaque dark grey (alpha FF), and the final false turns
        // off the text shadow.
        guiGraphics.m_280614_(
                this.f_96547_,
                Component.m_237115_("gui.dordalin.team_changer.title"),
                12, 12, 0xFF3D3D3D, false
        );
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: this call runs before the superclass render so it sits beneath the panel
        // and buttons, while the call after the superclass render draws on top of them.
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean m_7043_() { return false; }
}
