// Stand-in for Minecraft's AttributeInstance: one entity's value of an attribute (its base value; no modifiers are used).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    /** getBaseValue */
    public double m_22115_() {
        return baseValue;
    }

    /** setBaseValue */
    public void m_22100_(double value) {
        this.baseValue = value;
    }

    /** getValue: the base value within the attribute's range. */
    public double m_22135_() {
        return attribute.m_6740_(baseValue);
    }
}
