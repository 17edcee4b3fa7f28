// Stand-in for Minecraft's KeyMapping: a named key binding in a category with a settable down state (m_7249_ presses or releases it).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Sets the down state; the game calls it when the bound key goes down or up. */
    public void m_7249_(boolean isDown) {
        this.isDown = isDown;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }
}
