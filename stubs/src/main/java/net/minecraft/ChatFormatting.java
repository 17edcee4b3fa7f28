// Stand-in for Minecraft's ChatFormatting: the text colours and formats the code names.
package net.minecraft;

public enum ChatFormatting {
    BLUE,
    GREEN,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    BOLD
}
