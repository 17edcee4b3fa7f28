// Stand-in for Minecraft's Advancement: an id and its criteria, grouped into requirements (every group needs one done criterion).
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final String[][] requirements;

    public Advancement(ResourceLocation id, String[][] requirements) {
        this.id = id;
        this.requirements = requirements;
    }

    /**
     * Reads an advancement data file: the criterion names under "criteria" and the optional
     * "requirements" (when absent, every criterion is its own group, so all are needed).
     */
    public static Advancement fromJson(ResourceLocation id, JsonObject json) {
        List<String> criteria = new ArrayList<>();
        if (json.has("criteria")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) criteria.add(e.getKey());
        }
        String[][] requirements;
        if (json.has("requirements")) {
            JsonArray groups = json.getAsJsonArray("requirements");
            requirements = new String[groups.size()][];
            for (int i = 0; i < groups.size(); i++) {
                JsonArray group = groups.get(i).getAsJsonArray();
                requirements[i] = new String[group.size()];
                for (int j = 0; j < group.size(); j++) requirements[i][j] = group.get(j).getAsString();
            }
        } else {
            requirements = new String[criteria.size()][];
            for (int i = 0; i < criteria.size(); i++) requirements[i] = new String[] {criteria.get(i)};
        }
        return new Advancement(id, requirements);
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    /** getRequirements */
    public String[][] m_138329_() {
        return requirements;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}
