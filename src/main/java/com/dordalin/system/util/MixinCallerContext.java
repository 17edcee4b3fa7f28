package com.dordalin.system.util;

import net.minecraft.world.entity.Entity;

/**
 * Thread-local context for tracking mixin callers across hook boundaries.
 *
 * <ul>
 *   <li>{@link #KEYREVERSE_CURRENT}           — entity currently inside the key-reverse hook</li>
 *   <li>{@link #KEYREVERSE_FROM_AUTO_RCT}     — true while processing an auto-RCT call</li>
 *   <li>{@link #RCT_CURRENT}                  — entity currently inside the RCT logic</li>
 *   <li>{@link #PLAYER_PHYSICAL_CURRENT}      — entity currently inside {@code playerPhysical}</li>
 *   <li>{@link #DOMAIN_CREATE_BARRIER_CURRENT}— entity currently creating a barrier domain</li>
 *   <li>{@link #DISABLE_ZONE_CHARGE_ADJUST}   — when true, zone charge adjustment is suppressed</li>
 *   <li>{@link #PERSISTENT_DATA_ENTITY}       — entity in scope for the persistent-data hook</li>
 * </ul>
 */
public final class MixinCallerContext {

    /**
     * Each value is visible only to the thread that set it and stays set until removed. A hook
     * that sets one must clear it on exit, or later calls on the same thread see a stale entity.
     * The Boolean flags read as null when unset, so callers must treat null as false rather than
     * unboxing it.
     */
    private MixinCallerContext() {}

    /** Entity currently executing within the key-reverse hook. */
    public static final ThreadLocal<Entity> KEYREVERSE_CURRENT = new ThreadLocal<>();

    /** True when the key-reverse hook was reached from auto-RCT. */
    public static final ThreadLocal<Boolean> KEYREVERSE_FROM_AUTO_RCT = new ThreadLocal<>();

    /** Entity currently inside the RCT logic. */
    public static final ThreadLocal<Entity> RCT_CURRENT = new ThreadLocal<>();

    /** Entity currently inside playerPhysical. */
    public static final ThreadLocal<Entity> PLAYER_PHYSICAL_CURRENT = new ThreadLocal<>();

    /** Entity currently creating a domain barrier. */
    public static final ThreadLocal<Entity> DOMAIN_CREATE_BARRIER_CURRENT = new ThreadLocal<>();

    /** When true, the zone-charge adjustment is skipped. */
    public static final ThreadLocal<Boolean> DISABLE_ZONE_CHARGE_ADJUST = new ThreadLocal<>();

    /** Entity in scope for the persistent-data hook. */
    public static final ThreadLocal<Entity> PERSISTENT_DATA_ENTITY = new ThreadLocal<>();
}
