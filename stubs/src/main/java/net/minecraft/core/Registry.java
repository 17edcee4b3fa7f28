// Stand-in for Minecraft's Registry: the entries of one registry by key, each held by a Holder.Reference.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds (or replaces) an entry; used by the stand-in host when it fills a registry. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        entries.put(entryKey, holder);
        return holder;
    }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entries.get(entryKey);
        if (holder == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        return holder;
    }
}
