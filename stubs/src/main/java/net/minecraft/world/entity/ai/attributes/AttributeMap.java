// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made on first use (every entity has every attribute).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** getInstance: null only for a null attribute. */
    public AttributeInstance m_22146_(Attribute attribute) {
        if (attribute == null) return null;
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** hasAttribute */
    public boolean m_22171_(Attribute attribute) {
        return attribute != null;
    }

    /** getValue */
    public double m_22181_(Attribute attribute) {
        return m_22146_(attribute).m_22135_();
    }
}
