package com.dordalin.logic.de;

import com.dordalin.util.CallerContext;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Encapsulates domain barrier creation logic.
 * <p>
 * Handles:
 * <ul>
 *   <li>cnt1 step / charge speed manipulation during domain creation</li>
 *   <li>Config-driven domain radius sync to MapVariables</li>
 *   <li>Open Barrier forced activation</li>
 *   <li>Cursed energy particle spawning</li>
 *   <li>CE cost tracking and immediate charge on completion</li>
 * </ul>
 * </p>
 */
public final class DomainBarrierCreationService {

    /** Minimum build target. Prefer {@link #resolveDomainBuildTarget(Entity)} for detection use. */
    private static final double DOMAIN_BUILD_TARGET_MIN = 34.0D;
    private static final double DOMAIN_BUILD_START_CNT1  = 1.0D;
    private static final double EPS                       = 1.0e-6D;

    private static final String DOMAIN_BUILD_STEP_KEY        = "jja_domain_cnt1_step";
    private static final String DOMAIN_CREATE_TOTAL_TICKS_KEY = "jja_domain_create_total_ticks";
    private static final String DOMAIN_CREATE_TOTAL_COST_KEY  = "jja_domain_create_total_cost";
    private static final String DOMAIN_CREATE_LAST_TICK_KEY   = "jja_domain_create_last_tick";

    /** Advancement used to identify the "open barrier" mastery state. */
    private static final ResourceLocation OPEN_BARRIER_ADV =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain");

    private DomainBarrierCreationService() {}

    // ═══════════════════════════════════════════════════════════════
    //  Pre-execution callback
    // ═══════════════════════════════════════════════════════════════

    /**
     * Called at the HEAD of {@code executeProcedure}. Handles config radius
     * sync, cost tracking and Open Barrier forcing before the domain-creation
     * logic runs.
     */
    public static void onExecuteHead(LevelAccessor world, double x, double y, double z, Entity entity) {
        // This must be set before anything else runs so that redirectPutDouble sees the entity
        // during this call. It is cleared only in onExecuteReturn's finally block.
        CallerContext.DOMAIN_CREATE_BARRIER_CURRENT.set(entity);

        // Sync config radius → MapVariables before logic uses it
        try {
            // The radius is only synced on the server.
            if (world != null && !world.m_5776_()) {
                double cfg = com.dordalin.system.config.DordaLinConfigs.getDomainExpansionRadius();
                if (cfg > 0.0D) {
                    JujutsucraftModVariables.MapVariables mv = JujutsucraftModVariables.MapVariables.get(world);
                    // Writing and syncing only on a real change avoids a network sync on every
                    // call.
                    if (mv != null && Math.abs(mv.DomainExpansionRadius - cfg) > EPS) {
                        mv.DomainExpansionRadius = cfg;
                        mv.syncData(world);
                    }
                }
            }
        } catch (Throwable ignored) {}

        handleDomainCreationCost(world, entity);

        // Open Barrier: mark cnt2 before the build has started
        if (shouldForceOpenDomain(entity)) {
            CompoundTag tag = entity.getPersistentData();
            // cnt2 is set only before the build starts and only if it is still unset, so an
            // existing cnt2 is never overwritten.
            if (tag.m_128459_("cnt1") <= 0.0D && tag.m_128459_("cnt2") <= 0.0D) {
                tag.m_128347_("cnt2", 1.0D);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Post-execution callback
    // ═══════════════════════════════════════════════════════════════

    /**
     * Called at the RETURN of {@code executeProcedure}. Spawns particles
     * and cleans up state.
     */
    public static void onExecuteReturn(LevelAccessor world, double x, double y, double z, Entity entity) {
        try {
            spawnDomainCreationCursedEnergy(world, entity);
        } finally {
            CallerContext.DOMAIN_CREATE_BARRIER_CURRENT.remove();
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Skip Cancel Refund decision callback
    // ═══════════════════════════════════════════════════════════════

    /**
     * Decides whether the cancel refund should be skipped.
     * <ul>
     *   <li>Returns {@code true} when cnt3 &lt; 20 and PRESS_Z is not held.</li>
     *   <li>Returns {@code false} otherwise, or when the entity is {@code null}.</li>
     * </ul>
     */
    public static boolean shouldSkipCancelRefund(Entity ent) {
        if (ent == null) return false;
        try {
            double cnt3 = ent.getPersistentData().m_128459_("cnt3");
            boolean pressing = ent.getPersistentData().m_128471_("PRESS_Z");
            // The refund is skipped only before the charge reaches 20 with PRESS_Z released. Any
            // read failure counts as not skipping.
            boolean isPreBuild = cnt3 < 20.0D;
            return isPreBuild && !pressing;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  CompoundTag.putDouble redirect
    // ═══════════════════════════════════════════════════════════════

    /**
     * Intercepts {@code CompoundTag.putDouble} during domain creation to:
     * <ul>
     *   <li>Record a cnt1 build step when cnt1 is incremented by one.</li>
     *   <li>Clamp cnt3 to max 20 and only allow +1 per server tick.</li>
     *   <li>Keep cnt2 from being cleared for forced Open Barrier domains.</li>
     * </ul>
     */
    public static void redirectPutDouble(CompoundTag tag, String key, double value) {
        // This is null outside an executeProcedure call, and the cnt1 and cnt3 rules below then do
        // nothing.
        Entity ent = CallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get();

        // cnt1 step amplification
        if ("cnt1".equals(key) && ent != null) {
            double previous = tag.m_128459_("cnt1");
            // Only a write of exactly previous + 1 counts as a build step. Any other cnt1 write
            // falls through to the plain put at the end.
            if (Math.abs(value - (previous + 1.0D)) < EPS) {
                long stepLong = 1L;
                // The first step (cnt1 becoming 1) records a step covering the whole build. With
                // target 34 and value 1, the step is ceil(max(1, 34)) = 34. Every later step
                // records 1.
                if (value <= DOMAIN_BUILD_START_CNT1 + EPS) {
                    double target = resolveDomainBuildTarget(ent);
                    // Step large enough to cover the distance from the start value to the build target.
                    stepLong = (long) Math.ceil(Math.max(1.0D, target - value + 1.0D));
                }
                // The clamp keeps the int cast in range.
                if (stepLong > Integer.MAX_VALUE) stepLong = Integer.MAX_VALUE;
                int step = (int) stepLong;
                tag.m_128347_(DOMAIN_BUILD_STEP_KEY, step);
                tag.m_128347_("cnt1", value);
                return;
            }
        }

        // cnt3 charge clamp
        if ("cnt3".equals(key) && ent != null) {
            double existing = tag.m_128459_("cnt3");
            // Once cnt3 reaches 20, every write, including a reset, keeps the stored value.
            if (existing >= 20.0D) {
                // Already fully charged — never let it decrease.
                tag.m_128347_("cnt3", existing);
                return;
            }

            long now = -1L;
            try {
                now = ent.m_9236_().m_46467_();
            } catch (Throwable ignored) {
            }
            long last = tag.m_128454_("jja_domain_charge_last_tick");
            // A second increase in the same game tick is dropped. If the time could not be read
            // (now is -1), there is no per-tick limit.
            if (now != -1L && last == now) {
                // Only +1 per tick (across both players and mobs).
                tag.m_128347_("cnt3", existing);
                return;
            }

            double desired = value;
            // Non-increases are written as-is and do not record the tick, so a reset never blocks
            // the next increase.
            if (desired <= existing) {
                // Any non-increase is treated as a reset/stop signal.
                tag.m_128347_("cnt3", desired);
            } else {
                // An increase rises by at most 1 and is capped at 20. For example, existing 5 with
                // desired 9 gives 6, and existing 19.5 with desired 30 gives 20.
                double allowedNext = Math.min(20.0D, Math.max(existing, Math.min(existing + 1.0D, desired)));
                tag.m_128347_("cnt3", allowedNext);
                if (now != -1L) {
                    tag.m_128356_("jja_domain_charge_last_tick", now);
                }
            }
            return;
        }

        // Open Barrier: prevent clearing cnt2 after activation
        if ("cnt2".equals(key) && value <= 0.0D && shouldForceOpenDomain(ent)) {
            double existing = ent != null ? ent.getPersistentData().m_128459_("cnt2") : 0.0D;
            double progress = ent != null ? ent.getPersistentData().m_128459_("cnt1") : 0.0D;
            if (existing > 0.0D || progress <= 0.0D) {
                return;
            }
        }

        tag.m_128347_(key, value);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Domain build target resolution
    // ═══════════════════════════════════════════════════════════════

    /**
     * Computes the cnt1 build target for the domain, factoring in the
     * open-barrier auto-attack range expansion.
     * <p>
     * Formula: {@code max(34, 2 * expandedRadius + 1)}
     * </p>
     */
    public static double resolveDomainBuildTarget(Entity entity) {
        double baseRadius = com.dordalin.system.config.DordaLinConfigs.getDomainExpansionRadius();
        double effectiveRadius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(baseRadius, entity);
        // A non-finite or non-positive expanded radius falls back to the base radius. If that is
        // also bad, the radius becomes 0 and the target is the minimum of 34.
        if (!Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0D) {
            effectiveRadius = baseRadius;
        }
        if (!Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0D) {
            effectiveRadius = 0.0D;
        }
        // For example, radius 22 gives max(34, 45) = 45, and radius 16 gives max(34, 33) = 34.
        double target = Math.max(DOMAIN_BUILD_TARGET_MIN, (effectiveRadius * 2.0D) + 1.0D);
        if (!Double.isFinite(target) || target < 1.0D) {
            target = DOMAIN_BUILD_TARGET_MIN;
        }
        return Math.ceil(target);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Domain creation CE cost tracking
    // ═══════════════════════════════════════════════════════════════

    /**
     * Clears the domain-creation cost tracking state while still charging
     * (cnt3 &lt; 20), or once the build has reached its target (cnt1 &gt;= target).
     */
    private static void handleDomainCreationCost(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (!(world instanceof Level level) || level.m_5776_()) return;
        // Creative-mode players are skipped.
        if (entity instanceof Player player && player.m_7500_()) return;

        CompoundTag tag = entity.getPersistentData();
        double cnt3 = tag.m_128459_("cnt3");
        boolean isCharging = cnt3 < 20.0D;
        if (isCharging) {
            // Reset tracking while still charging
            clearDomainCreationCostState(tag);
            return;
        }

        // The config radius wins, and the map radius is used only when the config value is not
        // positive. No open-barrier expansion is applied here.
        double domainRadius = com.dordalin.system.config.DordaLinConfigs.getDomainExpansionRadius();
        if (domainRadius <= 0.0D) {
            try {
                domainRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
            } catch (Throwable ignored) {
                domainRadius = 0.0D;
            }
        }
        double target = Math.max(DOMAIN_BUILD_TARGET_MIN, (domainRadius * 2.0D) + 1.0D);
        double cnt1 = tag.m_128459_("cnt1");
        if (cnt1 >= target) {
            clearDomainCreationCostState(tag);
            return;
        }
    }

    /**
     * Deducts the domain creation CE cost ({@code used_technique_cost}) once,
     * unless already paid. Clears the tracking state, then marks the cost as paid.
     */
    public static void chargeDomainCreationCostImmediately(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (!(world instanceof Level level) || level.m_5776_()) return;
        if (entity instanceof Player player && player.m_7500_()) return;

        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128471_("jja_domain_create_cost_paid")) return;

        double totalCost = tag.m_128459_("used_technique_cost");
        // A non-positive cost deducts nothing but is still marked as paid.
        if (totalCost <= 0.0D) {
            clearDomainCreationCostState(tag);
            tag.m_128379_("jja_domain_create_cost_paid", true);
            return;
        }

        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
            double cur = vars.PlayerCursePower;
            // Cursed energy is floored at 0. For example, 30 with a cost of 50 becomes 0.
            double next = Math.max(0.0D, cur - totalCost);
            vars.PlayerCursePower = next;
            // Only server players get their variables synced to the client.
            if (entity instanceof ServerPlayer sp) {
                vars.syncPlayerVariables(sp);
            }
        });

        clearDomainCreationCostState(tag);
        tag.m_128379_("jja_domain_create_cost_paid", true);
    }

    /** Clears all domain-creation cost tracking keys. */
    private static void clearDomainCreationCostState(CompoundTag tag) {
        try {
            tag.m_128473_(DOMAIN_CREATE_TOTAL_TICKS_KEY);
            tag.m_128473_(DOMAIN_CREATE_TOTAL_COST_KEY);
            tag.m_128473_(DOMAIN_CREATE_LAST_TICK_KEY);
            tag.m_128473_("jja_domain_create_cost_paid");
        } catch (Throwable ignored) {}
    }

    // ═══════════════════════════════════════════════════════════════
    //  Open Barrier force domain
    // ═══════════════════════════════════════════════════════════════

    /**
     * Returns {@code true} if the server player has the "Open Barrier"
     * mastery advancement. Spectators and sneaking players always
     * return {@code false}.
     */
    private static boolean shouldForceOpenDomain(Entity entity) {
        // Only server players qualify. Spectators and sneaking players never force an open domain.
        if (!(entity instanceof ServerPlayer sp)) return false;
        if (sp.m_5833_()) return false;
        if (sp.m_6144_()) return false;
        if (sp.m_9236_().m_5776_()) return false;
        try {
            if (sp.m_20194_() == null) return false;
            Advancement adv = sp.m_20194_().m_129889_().m_136041_(OPEN_BARRIER_ADV);
            // An advancement id that is not registered means no forced open domain.
            if (adv == null) return false;
            AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
            return progress.m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Cursed energy particle spawning
    // ═══════════════════════════════════════════════════════════════

    /**
     * Spawns cursed-energy particles around the entity during domain build.
     * <ul>
     *   <li>Server player: only during charge + PRESS_Z held.</li>
     *   <li>Other entities: only during charge.</li>
     *   <li>After charge completes (cnt3 >= 20): no particles.</li>
     * </ul>
     */
    private static void spawnDomainCreationCursedEnergy(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (!(world instanceof ServerLevel level)) return;

        double cnt3 = entity.getPersistentData().m_128459_("cnt3");
        boolean pressing = entity.getPersistentData().m_128471_("PRESS_Z");
        boolean isPreBuild = cnt3 < 20.0D;
        if (!isPreBuild) return;

        // Players need PRESS_Z held, while other entities spawn particles throughout the charge.
        if (entity instanceof ServerPlayer && !pressing) {
            return;
        }

        SimpleParticleType particle = getCursedEnergyParticle(entity);
        if (particle == null) return;

        double w = entity.m_20205_();
        double h = entity.m_20206_();
        // Two particles are spawned at a quarter of the entity's height, spread by a quarter of
        // its width and height, with speed 0.5.
        level.m_8767_(
                particle,
                entity.m_20185_(),
                entity.m_20186_() + (h * 0.25D),
                entity.m_20189_(),
                2,
                w * 0.25D,
                h * 0.25D,
                w * 0.25D,
                0.5D
        );
    }

    /**
     * Maps the entity's energy color ID to the corresponding cursed-energy
     * particle type.
     *
     * @return the particle type, or {@code null} if the color ID is unknown
     */
    private static SimpleParticleType getCursedEnergyParticle(Entity entity) {
        double color = ReturnEnergyColorProcedure.execute(entity);
        // Colour ids outside 1 to 5, including non-integers, spawn no particles.
        if (color <= 0.0D) return null;
        if (color == 1.0D) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
        if (color == 2.0D) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get();
        if (color == 3.0D) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
        if (color == 4.0D) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
        if (color == 5.0D) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get();
        return null;
    }
}
