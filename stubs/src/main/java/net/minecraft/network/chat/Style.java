// Stand-in for Minecraft's Style: immutable text style (colour/format, click event, underline).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(EnumSet.noneOf(ChatFormatting.class), null, null);

    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final Boolean underlined;

    private Style(Set<ChatFormatting> formats, ClickEvent clickEvent, Boolean underlined) {
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.underlined = underlined;
    }

    /** applyFormat / withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting format) {
        // Formats only accumulate: a second colour joins the first and RESET clears nothing,
        // whereas Minecraft's Style replaces the colour and returns the empty style on RESET.
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(format);
        return new Style(next, clickEvent, underlined);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(formats, event, underlined);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean value) {
        return new Style(formats, clickEvent, value);
    }

    @Override
    public String toString() {
        return "Style{formats=" + formats + ", click=" + clickEvent + ", underlined=" + underlined + "}";
    }
}
