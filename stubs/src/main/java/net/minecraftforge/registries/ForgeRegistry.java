// Stand-in for Forge's ForgeRegistry: a real two-way map of names and values; a defaulted registry answers its default for unknown names.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();
    /** The game's registry order: what a later registry's entries are made of comes first. */
    private static final List<String> ORDER = List.of("sound_event", "mob_effect", "block", "entity_type", "item",
            "particle_type", "block_entity_type", "menu", "attribute", "creative_mode_tab");

    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    private ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /** The registry of this name, made on first use; blocks and items default to air, entity types to pig. */
    @SuppressWarnings("unchecked")
    static synchronized <V> ForgeRegistry<V> named(ResourceLocation name) {
        // Any name gets an empty registry on its first request in this stub, whereas Forge has
        // only the registries that the game and mods create.
        return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(name, n -> new ForgeRegistry<>(n, defaultKeyOf(n)));
    }

    private static ResourceLocation defaultKeyOf(ResourceLocation name) {
        if (!"minecraft".equals(name.m_135827_())) return null;
        return switch (name.m_135815_()) {
            case "block", "item" -> ResourceLocation.fromNamespaceAndPath("minecraft", "air");
            case "entity_type" -> ResourceLocation.fromNamespaceAndPath("minecraft", "pig");
            default -> null;
        };
    }

    /** Every registry, in the order RegisterEvent is fired for them. */
    public static synchronized List<ForgeRegistry<?>> all() {
        List<ForgeRegistry<?>> all = new ArrayList<>(REGISTRIES.values());
        all.sort(Comparator.<ForgeRegistry<?>>comparingInt(ForgeRegistry::rank).thenComparing(r -> r.name.toString()));
        return all;
    }

    private static int rank(ForgeRegistry<?> registry) {
        int i = "minecraft".equals(registry.name.m_135827_()) ? ORDER.indexOf(registry.name.m_135815_()) : -1;
        return i < 0 ? ORDER.size() : i;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        V old = byName.get(key);
        if (old != null && old != value) {
            throw new IllegalArgumentException(String.format("The name %s has been registered twice, for %s and %s.", key, old, value));
        }
        byName.put(key, value);
        // A value registered under a second name has its reverse entry moved to that name in this
        // stub, whereas Forge rejects registering one object under two names.
        byValue.put(value, key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return byName.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        V value = byName.get(key);
        return value != null || defaultKey == null ? value : byName.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation key = byValue.get(value);
        return key != null ? key : defaultKey;
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
