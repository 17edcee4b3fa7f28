package com.dordalin.entity.technique;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * The arguments of the host procedure a technique is dispatched from, handed to the technique as
 * they were passed.
 */
public final class ProcedureContext {
    public final LevelAccessor world;
    public final double x;
    public final double y;
    public final double z;
    public final LivingEntity entity;

    public ProcedureContext(LevelAccessor world, double x, double y, double z, LivingEntity entity) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.entity = entity;
    }
}
