// Stand-in for Minecraft's AttributeModifier: a named change (an amount and how it applies) to an attribute's value.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + name + " " + operation + " " + amount + ", id=" + id + "}";
    }

    /** AttributeModifier.Operation: added to the base. */
    public enum Operation {
        ADDITION
    }
}
