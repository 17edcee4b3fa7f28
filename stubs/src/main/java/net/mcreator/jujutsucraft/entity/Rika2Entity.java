// Stand-in for the host mod's Rika2Entity: a plain mob; the mod only tells it apart by its class.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Rika2Entity extends Mob {
    public Rika2Entity(EntityType<? extends Rika2Entity> type, Level world) {
        super(type, world);
    }
}
