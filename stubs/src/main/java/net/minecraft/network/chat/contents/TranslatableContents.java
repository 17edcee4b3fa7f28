// Stand-in for Minecraft's TranslatableContents: a language key with arguments, rendered through every assets/*/lang/en_us.json on the class path.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.resources.ClassPathResources;

public final class TranslatableContents implements ComponentContents {
    private static volatile Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    @Override
    public String text() {
        String template = language().get(key);
        if (template == null) return key;
        String formatted = format(template);
        return formatted != null ? formatted : template;
    }

    /** Fills %s, %n$s and %%; null when the template is malformed or lacks an argument. */
    private String format(String template) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            if (j >= template.length()) return null;
            if (template.charAt(j) == '%' && j == i + 1) {
                out.append('%');
                i = j + 1;
                continue;
            }
            int index;
            if (j > i + 1) {
                if (template.charAt(j) != '$' || j + 1 >= template.length() || template.charAt(j + 1) != 's') return null;
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                i = j + 2;
            } else {
                // Any conversion other than s makes the whole template print raw here, while
                // Minecraft's language loader first rewrites %d and %f style conversions to %s, so
                // they are filled there.
                if (template.charAt(j) != 's') return null;
                index = next++;
                i = j + 1;
            }
            if (index < 0 || index >= args.length) return null;
            Object arg = args[index];
            out.append(arg instanceof Component comp ? comp.getString() : String.valueOf(arg));
        }
        return out.toString();
    }

    /** The merged en_us table of every assets/NAMESPACE/lang/en_us.json on the class path. */
    private static Map<String, String> language() {
        Map<String, String> table = language;
        if (table == null) {
            synchronized (TranslatableContents.class) {
                if (language == null) language = load();
                table = language;
            }
        }
        return table;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (Map.Entry<String, String> file : ClassPathResources.readAll("assets", "assets/[^/]+/lang/en_us\\.json")) {
            try {
                JsonObject obj = new JsonParser().parse(file.getValue()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (RuntimeException e) {
                // A malformed language file adds nothing.
            }
        }
        return table;
    }
}
