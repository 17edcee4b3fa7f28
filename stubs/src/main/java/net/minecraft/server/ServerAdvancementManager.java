// Stand-in for Minecraft's ServerAdvancementManager: the advancements of every data pack on the class path
// (data/<namespace>/advancements/**.json), by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ClassPathResources;
import net.minecraft.resources.ResourceLocation;

/**
 * Loads every class-path advancement once, when built, unlike the game, which loads them from
 * enabled data packs on each reload.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        for (Map.Entry<String, String> file : ClassPathResources.readAll("data", "data/[^/]+/advancements/.+\\.json")) {
            String[] parts = file.getKey().split("/", 4);
            ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - ".json".length()));
            advancements.put(id, Advancement.fromJson(id, new JsonParser().parse(file.getValue()).getAsJsonObject()));
        }
    }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
    public Collection<Advancement> m_136028_() { return advancements.values(); }
}
