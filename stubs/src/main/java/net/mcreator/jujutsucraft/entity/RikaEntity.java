// Stand-in for the host mod's RikaEntity: a plain mob; the mod only tells it apart by its class.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class RikaEntity extends Mob {
    public RikaEntity(EntityType<? extends RikaEntity> type, Level world) {
        super(type, world);
    }
}
