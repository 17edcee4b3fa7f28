/*
 * Adjusts the barrier-creation procedure around its `execute` call. HEAD and RETURN hooks hand off
 * to DomainBarrierCreationService, and redirects replace the domain radius, the domain effect
 * duration, the first curse-power refund write and every NBT double write. The single
 * battle-procedure call becomes a loop over several cnt1 steps. The radius and refund redirects
 * take the caster from MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT rather than from their own
 * arguments. A TAIL hook sets cnt2 for privileged open-barrier casters, and an inject just before
 * the second Stream.toList lifts nearby entities out of solid blocks.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.world.de.DomainBarrierCreationService;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h3>Mixin: DomainExpansionCreateBarrierProcedure</h3>
 *
 * <h4>Targets:</h4>
 * <ul>
 * <li><b>HEAD</b>: Hands the call over to {@link DomainBarrierCreationService}</li>
 * <li><b>RETURN</b>: Hands the call over to {@link DomainBarrierCreationService}</li>
 * <li><b>TAIL</b>: Forces cnt2 for privileged open-barrier users once cnt1 passes the threshold</li>
 * <li><b>Redirects</b>: Modify radius, effect duration, refunds and battle stepping</li>
 * </ul>
 */
@Mixin(value = DomainExpansionCreateBarrierProcedure.class, priority = 900)
public class DomainExpansionCreateBarrierProcedureMixin {

    // ═══════════════════════════════════════════════════════════════════
    // Injections
    // ═══════════════════════════════════════════════════════════════════

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void storeEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // The whole start-of-execute handling is delegated to the service; the CallbackInfo is not
        // used, so this hook never cancels the procedure.
        DomainBarrierCreationService.onExecuteHead(world, x, y, z, entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$onReturnCleanupAndParticles(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // RETURN fires at every return point of execute, including early ones, so the service's
        // return handling runs on every exit path and not only when the procedure reaches its end.
        DomainBarrierCreationService.onExecuteReturn(world, x, y, z, entity);
    }

    /**
     * Sets cnt2 to 1.0 for privileged open-barrier users when cnt2 is not set yet and
     * cnt1 has reached 34 (or equals 3 while the Zone effect is active).
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false, require = 0)
    private static void jja$forceCnt2OnCnt1Threshold(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (entity == null)
            return;
        try {
            // TAIL runs after the procedure's own writes for this call, so cnt1 and cnt2 here are
            // the values it left behind.
            double cnt1 = entity.getPersistentData().m_128459_("cnt1");
            double cnt2 = entity.getPersistentData().m_128459_("cnt2");
            boolean hasZone = false;
            if (entity instanceof LivingEntity living) {
                // hasZone stays false for entities that are not living, so they can only qualify
                // through the cnt1 >= 34 branch.
                MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                if (zone != null && living.m_21124_(zone) != null)
                    hasZone = true;
            }

            // Only force in open type domain path.
            double select = entity.getPersistentData().m_128459_("select");
            double skillDomain = entity.getPersistentData().m_128459_("skill_domain");
            // The doubles are compared with a 1e-6 tolerance instead of ==. Either select or
            // skill_domain being 1 or 18 counts as open type, so select 0 with skill_domain 18.0
            // qualifies.
            boolean selectIsOpenType = Math.abs(select - 1.0) < 1e-6 || Math.abs(select - 18.0) < 1e-6
                    || Math.abs(skillDomain - 1.0) < 1e-6 || Math.abs(skillDomain - 18.0) < 1e-6;

            // Privileged only: Sukuna effect, Kenjaku, or players with the open barrier mastery advancement.
            boolean privileged = false;
            if (entity instanceof LivingEntity living1) {
                MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
                if (sukuna != null && living1.m_21124_(sukuna) != null)
                    privileged = true;
            }
            // Checks stop at the first success: the Sukuna effect first, then the Kenjaku type,
            // then the advancement lookup for server players.
            if (!privileged && entity instanceof KenjakuEntity)
                privileged = true;
            if (!privileged && entity instanceof ServerPlayer sp) {
                try {
                    // The advancement lookup only runs when all three guard calls return false.
                    // Any exception inside it leaves privileged false instead of aborting the
                    // outer check.
                    if (!sp.m_5833_() && !sp.m_6144_() && !sp.m_9236_().m_5776_()) {
                        Advancement adv = sp.m_20194_().m_129889_()
                                .m_136041_(new ResourceLocation("jujutsucraft", "mastery_open_barrier_type_domain"));
                        if (adv != null) {
                            AdvancementProgress prog = sp.m_8960_().m_135996_(adv);
                            if (prog.m_8193_())
                                privileged = true;
                        }
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
            }

            // Requiring cnt2 <= 0 makes this a one-time set, because later calls leave a positive
            // cnt2 alone. Example: a Kenjaku with cnt1 34, cnt2 0 and select 1 gets cnt2 1.0; with
            // cnt1 3 it also needs Zone.
            if (cnt2 <= 0.0 && selectIsOpenType && privileged && (cnt1 >= 34.0 || (hasZone && Math.abs(cnt1 - 3.0) < 1e-6))) {
                entity.getPersistentData().m_128347_("cnt2", 1.0);
                DordaLinConstants.LOGGER.debug(
                        "jja$forceCnt2OnCnt1Threshold (open-barrier only): set cnt2=1.0 (cnt1={}, zone={}, select={}, skill_domain={})",
                        cnt1, hasZone, select, skillDomain);
            }
        } catch (Throwable t) {
            // Failures are only logged at debug level, so this hook never changes how the
            // procedure itself ends.
            DordaLinConstants.LOGGER.debug("jja$forceCnt2OnCnt1Threshold failed", t);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Redirects
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Routes every {@code putDouble} call of the procedure through
     * {@link DomainBarrierCreationService#redirectPutDouble}.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V"), remap = false)
    private static void redirectPutDoubleForCnt2(CompoundTag tag, String key, double value) {
        // Every double write inside execute passes through here whatever its key, so whether and
        // how the value lands in the tag is decided by the service.
        DomainBarrierCreationService.redirectPutDouble(tag, key, value);
    }

    /**
     * Replaces DomainExpansionRadius with the addon's configured radius, expanded for open-barrier users.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false, require = 0)
    private static double jja$applyAddonDomainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The saved world radius field is never read here. The configured radius is passed,
        // together with the caster from the caller context, to the open-barrier expansion.
        Entity entity = MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get();
        return OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(DordaLinConfigs.getDomainExpansionRadius(), entity);
    }

    /**
     * Vertical-only safety push while the barrier expands — nearby entities inside
     * solid blocks are moved upward until they reach a free block.
     */
    @Inject(method = "execute", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 1, shift = At.Shift.BEFORE), remap = false, require = 0)
    private static void jja$verticalSafetyOnlyDuringDomainCreation(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        // Skips accessors that are not a Level, and levels for which m_5776_ reports true.
        if (!(world instanceof Level level) || level.m_5776_())
            return;

        Vec3 center = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        // Collects every entity other than the caster within a box built from the caster's
        // position and 10.0.
        List<Entity> nearby = level.m_6443_(Entity.class,
                new AABB(center, center).m_82400_(10.0),
                (e) -> e != null && e != entity);

        for (Entity other : nearby) {
            if (other == null || !other.m_6084_())
                continue;
            // Move other entities straight up (vertical-only) until a free space is found.
            double xx = other.m_20185_();
            double yy = other.m_20186_();
            double zz = other.m_20189_();
            // Steps up one block at a time for at most 16 tries. Example: if the check first holds
            // on the third try, yy rises by 2. If it never holds, the entity ends 16 blocks
            // higher.
            for (int safety = 0; safety < 16; safety++) {
                BlockPos pos = BlockPos.m_274561_(xx, yy, zz);
                if (level.m_8055_(pos).m_60795_())
                    break;
                yy += 1.0;
            }
            // Only entities that actually moved are repositioned, so entities already standing
            // free keep their exact coordinates.
            if (yy != other.m_20186_()) {
                other.m_6034_(xx, yy, zz);
                if (other instanceof ServerPlayer sp) {
                    // For players, the new position is also sent through f_8906_ with their
                    // current rotation values, so the client follows the server-side move.
                    sp.f_8906_.m_9774_(xx, yy, zz, sp.m_146908_(), sp.m_146909_());
                }
            }
        }
    }

    /**
     * Collects the second stream of the procedure into a list; if collecting fails,
     * the stream is closed and an empty list is returned.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 1), remap = false, require = 0)
    private static <T> List<T> jja$disableDomainCreationPushAway(Stream<T> stream) {
        // The procedure's later code receives exactly the list returned here. A null stream or a
        // failed collection gives an empty list, so whatever it iterates runs over nothing.
        if (stream == null)
            return Collections.emptyList();
        try {
            return stream.toList();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("disableDomainCreationPushAway: stream toList failed", t);
            try {
                // The stream is closed even though its elements are dropped; a failure while
                // closing is only logged.
                stream.close();
            } catch (Throwable ignored2) {
                DordaLinConstants.LOGGER.debug("disableDomainCreationPushAway: stream close failed", ignored2);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Redirect DomainExpansion MobEffectInstance creation:
     * - config value < 0 → -1 (infinite)
     * - config value >= 0 → use this value
     */
    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false)
    private static MobEffectInstance jja$infiniteDomainExpansionEffect(
            MobEffect effect,
            int duration, int amplifier, boolean ambient, boolean visible) {
        try {
            // An identity check against the registered effect, so any other effect built in
            // execute keeps its original duration.
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                int configured = DordaLinConfigs.getTweaksDomainExpansionDurationTicks();
                // Example: configured 1200 gives 1200 ticks, and configured -5 gives -1. If
                // reading the config throws, the procedure's own duration is kept.
                duration = configured < 0 ? -1 : configured;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("infiniteDomainExpansionEffect: duration check failed", t);
        }
        return new MobEffectInstance(effect, duration, amplifier, ambient, visible);
    }

    /**
     * Same as above but for the 6-arg constructor (with showIcon parameter).
     */
    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false, require = 0)
    private static MobEffectInstance jja$infiniteDomainExpansionEffectWithIcon(
            MobEffect effect,
            int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        try {
            // Same rule as the five-argument redirect; showIcon passes through unchanged.
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                int configured = DordaLinConfigs.getTweaksDomainExpansionDurationTicks();
                duration = configured < 0 ? -1 : configured;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("infiniteDomainExpansionEffectWithIcon: duration check failed", t);
        }
        return new MobEffectInstance(effect, duration, amplifier, ambient, visible,
                showIcon);
    }

    /**
     * Skips the first PlayerCursePowerChange write of the procedure when
     * {@link DomainBarrierCreationService#shouldSkipCancelRefund} says so;
     * otherwise the value is written unchanged.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePowerChange:D", opcode = Opcodes.PUTFIELD, ordinal = 0), remap = false, require = 0)
    private static void jja$skipCancelRefund(JujutsucraftModVariables.PlayerVariables vars, double value) {
        // When the write is skipped, the field keeps whatever value it held before; later writes
        // of the same field in execute are not intercepted.
        if (DomainBarrierCreationService.shouldSkipCancelRefund(MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get())) {
            return;
        }
        vars.PlayerCursePowerChange = value;
    }

    // ── Multi-Step Domain Expansion ──

    /**
     * Replace the single DomainExpansionBattleProcedure.execute call with a loop that
     * runs it once per cnt1 step, as stored in the entity's step NBT value.
     *
     * Early build: when cnt1 is still at its start, the creation cost is charged and
     * the battle procedure runs once at the build target; afterwards the steps at or
     * beyond the build target are skipped. cnt1 and cnt_cover are restored at the end.
     */
    @Redirect(method = "execute",
              at = @At(value = "INVOKE",
                      target = "Lnet/mcreator/jujutsucraft/procedures/DomainExpansionBattleProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"),
              remap = false)
    private static void jja$multiStepDomainExpansionBattle(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Without an entity there is no step data to read, so the original single call runs
        // unchanged.
        if (entity == null) {
            DomainExpansionBattleProcedure.execute(world, x, y, z, entity);
            return;
        }
        double rawStep = entity.getPersistentData().m_128459_("jja_domain_cnt1_step");
        // Example: a stored step of 2.6 rounds to 3. A value of 0 or below clamps to 1, which runs
        // the battle procedure exactly once, as the unmodified call would.
        int steps = (int) Math.round(rawStep);
        if (steps < 1)
            steps = 1;
        // The original cnt1 and cnt_cover are saved so both can be put back after the loop
        // overwrites them.
        double currentCnt1 = entity.getPersistentData().m_128459_("cnt1");
        double currentCover = entity.getPersistentData().m_128459_("cnt_cover");
        if (steps <= 1) {
            DomainExpansionBattleProcedure.execute(world, x, y, z, entity);
            return;
        }

        double buildTarget = DomainBarrierCreationService.resolveDomainBuildTarget(entity);
        double initialCnt1 = currentCnt1;
        boolean earlyBuilt = false;
        // A cnt1 at or below 1, with a small tolerance, marks a fresh start. The finally block
        // restores both values even if charging or the battle call throws; earlyBuilt then stays
        // false and the exception still propagates.
        if (initialCnt1 <= 1.000001 && steps > 1) {
            try {
                DomainBarrierCreationService.chargeDomainCreationCostImmediately(world, entity);
                entity.getPersistentData().m_128347_("cnt1", buildTarget);
                entity.getPersistentData().m_128347_("cnt_cover", buildTarget);
                DomainExpansionBattleProcedure.execute(world, x, y, z, entity);
                earlyBuilt = true;
            } finally {
                entity.getPersistentData().m_128347_("cnt1", currentCnt1);
                entity.getPersistentData().m_128347_("cnt_cover", currentCover);
            }
        }

        for (int i = 0; i < steps; i++) {
            double cnt = currentCnt1 + i;
            entity.getPersistentData().m_128347_("cnt1", cnt);
            entity.getPersistentData().m_128347_("cnt_cover", cnt);
            // Charges once, on the step that first reaches or crosses the target. Example: start
            // 5, 3 steps, target 6 runs cnt 5 (no charge), cnt 6 (charge) and cnt 7 (no charge,
            // since 6 < 6 fails).
            if (!earlyBuilt && initialCnt1 < buildTarget && cnt >= buildTarget && cnt - 1.0 < buildTarget)
                DomainBarrierCreationService.chargeDomainCreationCostImmediately(world, entity);
            // After an early build, steps at or beyond the target are skipped so the target run is
            // not repeated. Example: start 1, 4 steps, target 3 runs the early call at 3, then
            // only cnt 1 and 2.
            if (!earlyBuilt || !(cnt >= buildTarget))
                DomainExpansionBattleProcedure.execute(world, x, y, z, entity);
        }

        // The rest of execute sees cnt1 and cnt_cover as they were when this call began; the
        // stepped values were visible only to the battle procedure.
        entity.getPersistentData().m_128347_("cnt1", currentCnt1);
        entity.getPersistentData().m_128347_("cnt_cover", currentCover);
    }

}
