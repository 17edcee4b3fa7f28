// Stand-in for Forge's RegistryObject: a named entry whose value is there once its registry was filled.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;
    private T value;

    private RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // The value is resolved on the first get after its name is registered and then kept, where
        // Forge sets it when the registry event is done.
        if (value == null && registry.containsKey(name)) value = (T) registry.getValue(name);
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public boolean isPresent() {
        return value != null || registry.containsKey(name);
    }

    public ResourceLocation getId() {
        return name;
    }
}
