/*
 * Turns a stored technique name into a chat component in which runs that look like translation
 * keys are translated and all other text is kept literal. The name is split into alternating runs
 * of token characters (lowercase letters, digits, dot and underscore) and other characters. Each
 * run is appended in order to an empty parent component.
 */
package com.dordalin.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TechniqueNameDisplayComponentService {
    private TechniqueNameDisplayComponentService() {}

    public static MutableComponent toDisplayComponent(String rawName) {
        if (rawName == null || rawName.isEmpty()) {
            return Component.m_237113_(rawName == null ? "" : rawName);
        }

        MutableComponent out = Component.m_237119_();
        int i = 0;
        // For example, "jja.skill.fire ×2" splits into the token run "jja.skill.fire" and the
        // literal run " ×2". Each loop step consumes one whole run, so i always advances.
        while (i < rawName.length()) {
            if (isTokenChar(rawName.charAt(i))) {
                int start = i;
                i++;
                while (i < rawName.length() && isTokenChar(rawName.charAt(i))) i++;
                String token = rawName.substring(start, i);
                out.m_7220_(toTokenComponent(token));
            } else {
                int start = i;
                i++;
                while (i < rawName.length() && !isTokenChar(rawName.charAt(i))) i++;
                out.m_7220_(Component.m_237113_(rawName.substring(start, i)));
            }
        }
        return out;
    }

    /**
     * Tokens without a dot stay literal, and a key that has a translation is used as is. Otherwise
     * trailing digits are split off when the base still has a dot, so "jja.spirit12" becomes the
     * translatable "jja.spirit" plus a literal "12"; failing that, the whole token is used as a
     * key.
     */
    private static MutableComponent toTokenComponent(String token) {
        if (!looksLikeTranslationKey(token)) return Component.m_237113_(token);
        if (hasTranslation(token)) return Component.m_237115_(token);

        int split = splitDigitSuffix(token);
        if (split > 0 && split < token.length()) {
            String base = token.substring(0, split);
            String suffix = token.substring(split);
            if (looksLikeTranslationKey(base)) {
                return Component.m_237119_()
                        .m_7220_(Component.m_237115_(base))
                        .m_7220_(Component.m_237113_(suffix));
            }
        }
        return Component.m_237115_(token);
    }

    private static boolean hasTranslation(String key) {
        try {
            // A key counts as translated only when resolving it gives a different string, and any
            // error counts as untranslated.
            String translated = Component.m_237115_(key).getString();
            return translated != null && !translated.equals(key);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the index where the trailing run of digits starts, so an all-digit token gives 0 and
     * a token with no trailing digits gives its length; the caller rejects both results.
     */
    private static int splitDigitSuffix(String token) {
        int split = token.length();
        while (split > 0 && isDigit(token.charAt(split - 1))) split--;
        return split;
    }

    private static boolean looksLikeTranslationKey(String token) {
        if (token == null || token.isBlank()) return false;
        if (!token.contains(".")) return false;
        for (int i = 0; i < token.length(); i++) {
            if (!isTokenChar(token.charAt(i))) return false;
        }
        return true;
    }

    private static boolean isTokenChar(char c) {
        return (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '.'
                || c == '_';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
