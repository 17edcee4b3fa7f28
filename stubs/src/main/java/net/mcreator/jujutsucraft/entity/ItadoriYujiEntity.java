// Stand-in for the host mod's ItadoriYujiEntity: a plain mob; the mod only tells it apart by its class.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class ItadoriYujiEntity extends Mob {
    public ItadoriYujiEntity(EntityType<? extends ItadoriYujiEntity> type, Level world) {
        super(type, world);
    }
}
