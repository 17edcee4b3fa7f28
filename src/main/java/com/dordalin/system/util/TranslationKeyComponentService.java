/*
 * Converts between chat components and strings that may be either language keys or plain text, and
 * compares such strings. toKeyOrString prefers a translatable component's key and falls back to
 * its rendered text. toDisplayComponent, equalsKeyOrLocalized and translateIfKey all use
 * looksLikeTranslationKey to decide whether a string is a key. translateIfKey resolves a key by
 * rendering a translatable component built from it.
 */
package com.dordalin.system.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Helpers for comparing and displaying text that may be either a language key or
 * already-localized text.
 */
public final class TranslationKeyComponentService {
    private TranslationKeyComponentService() {
    }

    /**
     * Returns "" for null or when both attempts throw; a translatable component with a blank key
     * falls through to its rendered text.
     */
    public static String toKeyOrString(Component component) {
        if (component == null) {
            return "";
        }
        try {
            if (component.m_214077_() instanceof TranslatableContents t) {
                String key = t.m_237508_();
                if (key != null && !key.isBlank()) {
                    return key;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the component's display text below.
        }
        try {
            return component.getString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static MutableComponent toDisplayComponent(String text) {
        if (looksLikeTranslationKey(text)) {
            return Component.m_237115_(text);
        }
        return Component.m_237113_(text == null ? "" : text);
    }

    /**
     * Two nulls are equal and one null is not. Two differing keys are unequal without translating
     * either. A key against plain text compares the key's translation exactly, e.g. a key
     * rendering as "Sword" matches "Sword" but not "sword". Two differing plain strings are
     * unequal.
     */
    public static boolean equalsKeyOrLocalized(String left, String right) {
        if (left == null || right == null) {
            return left == right;
        }
        if (left.equals(right)) {
            return true;
        }

        boolean leftKey = looksLikeTranslationKey(left);
        boolean rightKey = looksLikeTranslationKey(right);
        if (leftKey && rightKey) {
            return false;
        }
        if (leftKey) {
            return translateIfKey(left).equals(right);
        }
        if (rightKey) {
            return translateIfKey(right).equals(left);
        }
        return false;
    }

    /**
     * Heuristic only: it needs at least one dot, and every character must be a lowercase letter, a
     * digit, '.', '_' or ':'. "item.minecraft.stick" passes, "Item.Stick" fails on the uppercase
     * letters, "stick" fails for lack of a dot, and any space fails.
     */
    public static boolean looksLikeTranslationKey(String text) {
        if (text == null || text.isBlank() || !text.contains(".")) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == ':') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * A null becomes "", and if rendering throws, the key itself is returned unchanged.
     */
    public static String translateIfKey(String text) {
        if (!looksLikeTranslationKey(text)) {
            return text == null ? "" : text;
        }
        try {
            return Component.m_237115_(text).getString();
        } catch (Throwable ignored) {
            return text;
        }
    }
}
