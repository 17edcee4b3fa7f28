// Stand-in for Minecraft's Button: a widget with a message, active/visible flags and a press handler (m_5691_ presses it).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button {

    /** Active: whether a click reaches the button. */
    public boolean f_93623_ = true;
    /** Visible. */
    public boolean f_93624_ = true;

    private final Component message;
    private final OnPress onPress;

    protected Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Presses the button: runs its handler. */
    public void m_5691_() {
        onPress.m_93750_(this);
    }

    public Component m_6035_() {
        return message;
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public static class Builder {

        private final Component message;
        private final OnPress onPress;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size only place the drawing, which the stand-in does not do. */
        public Builder m_252987_(int x, int y, int width, int height) {
            return this;
        }

        public Button m_253136_() {
            return new Button(message, onPress);
        }
    }
}
