// Stand-in for Minecraft's RegistryAccess: the data registries (damage types...) by registry key.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ClassPathResources;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess {
    private static RegistryAccess builtin;

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /**
     * The one registry set of the stand-in host: its damage-type registry holds every
     * data/NAMESPACE/damage_type/PATH.json on the class path (as NAMESPACE:PATH, with its message_id).
     */
    public static synchronized RegistryAccess standInBuiltin() {
        if (builtin == null) {
            builtin = new RegistryAccess();
            Registry<DamageType> damageTypes = builtin.m_175515_(Registries.f_268580_);
            for (Map.Entry<String, String> file : ClassPathResources.readAll("data", "data/[^/]+/damage_type/.+\\.json")) {
                String[] parts = file.getKey().split("/", 4);
                String path = parts[3].substring(0, parts[3].length() - ".json".length());
                ResourceLocation id = new ResourceLocation(parts[1], path);
                JsonObject json = new JsonParser().parse(file.getValue()).getAsJsonObject();
                String msgId = json.has("message_id") ? json.get("message_id").getAsString() : path;
                damageTypes.register(ResourceKey.m_135785_(Registries.f_268580_, id), new DamageType(msgId));
            }
        }
        return builtin;
    }

    /** registryOrThrow: the registry of that key (created empty on first use). */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<E>>) k));
    }
}
