// Stand-in for Minecraft's ComponentContents: what a component shows before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = () -> "";

    /** The plain text of these contents (translations resolved). */
    String text();
}
