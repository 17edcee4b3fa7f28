// Stand-in for Minecraft's TargetingConditions: a target predicate.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
