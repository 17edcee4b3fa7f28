// Stand-in for the host mod's DagonEntity: a plain mob with the synced form value the mod reads by reflection.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class DagonEntity extends Mob {
    public static final EntityDataAccessor<Integer> DATA_form = new EntityDataAccessor<>(100);

    public DagonEntity(EntityType<? extends DagonEntity> type, Level world) {
        super(type, world);
        this.m_20088_().m_135372_(DATA_form, 0);
    }
}
