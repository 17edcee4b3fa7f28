// Stand-in for Minecraft's Mth: the math helpers the code calls.
package net.minecraft.util;

public final class Mth {
    /** floor(double) */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** clamp(int, min, max) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
