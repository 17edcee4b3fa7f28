package com.dordalin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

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
import net.minecraft.world.level.LevelAccessor;

/**
 * Centralized domain-barrier creation service.
 *
 * <p>Owns:
 * <ul>
 *   <li>Pre-build lifecycle: announcement tick, runtime domain-radius sync and
 *       the Open Barrier {@code cnt2} seed.</li>
 *   <li>The matching RETURN hook: barrier-creation cursed-energy particles.</li>
 *   <li>The {@code putDouble} redirect body for {@code cnt1} / {@code cnt3} /
 *       {@code cnt2} writes.</li>
 *   <li>Pure helper math ({@link #resolveDomainBuildTarget(Entity)}).</li>
 * </ul>
 */
public final class DomainBarrierCreationService {

	private DomainBarrierCreationService() {
	}

	// ─── Domain build target math ────────────────────────────────────────────

	/** Minimum domain build target. */
	private static final double DOMAIN_BUILD_TARGET_MIN = 34.0D;

	/** Initial {@code cnt1} value of a build. */
	private static final double DOMAIN_BUILD_START_CNT1 = 1.0D;

	/** Tiny tolerance for floating-point cnt1 progress matching. */
	private static final double EPS = 1.0e-6D;

	/** NBT key used to remember the per-transition cnt1 advance size. */
	private static final String DOMAIN_BUILD_STEP_KEY = "jja_domain_cnt1_step";

	/**
	 * Returns {@code ceil(max(34.0, effectiveRadius * 2.0 + 1.0))}, where the
	 * effective radius is the configured radius, expanded for Open Barrier
	 * casters. Returned as a {@code double} so the caller can compare against
	 * NBT cnt1.
	 */
	public static double resolveDomainBuildTarget(Entity entity) {
		double radius = DordaLinConfigs.getDomainExpansionRadius();
		double effectiveRadius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(radius, entity);
		if (!Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0D)
			effectiveRadius = radius;
		if (!Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0D)
			effectiveRadius = 0.0D;
		double target = Math.max(DOMAIN_BUILD_TARGET_MIN, effectiveRadius * 2.0D + 1.0D);
		if (!Double.isFinite(target) || target < DOMAIN_BUILD_START_CNT1)
			target = DOMAIN_BUILD_TARGET_MIN;
		return Math.ceil(target);
	}

	// ─── HOOK: Pre ───────────────────────────────────────────────────────────

	/**
	 * HEAD on {@code createBarrierDomainProcedure.execute}.
	 *
	 * <p>Responsibilities:</p>
	 * <ul>
	 *   <li>Pin the caster as the current create-barrier frame.</li>
	 *   <li>Forward the tick to {@link DomainExpansionAnnouncementService}.</li>
	 *   <li>Keep the shared JJK map variable in sync with our configured radius.</li>
	 *   <li>Force {@code cnt2 = 1.0} for players with the Open Barrier
	 *       advancement (only when the build hasn't started yet).</li>
	 * </ul>
	 */
	public static void onExecuteHead(LevelAccessor world, double x, double y, double z, Entity entity) {
		MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.set(entity);
		DomainExpansionAnnouncementService.onCreateBarrierTick(entity);

		// Keep the shared JJK map radius in sync with our configured radius,
		// syncing only when the value differs.
		try {
			if (world != null && !world.m_5776_()) {
				double configured = DordaLinConfigs.getDomainExpansionRadius();
				if (configured > 0.0D) {
					JujutsucraftModVariables.MapVariables mv = JujutsucraftModVariables.MapVariables.get(world);
					if (mv != null && Math.abs(mv.DomainExpansionRadius - configured) > EPS) {
						mv.DomainExpansionRadius = configured;
						mv.syncData(world);
					}
				}
			}
		} catch (Throwable ignored) {
		}

		// Open Barrier players: force cnt2 = 1.0 only if neither build progress
		// nor cnt2 has been set yet.
		if (shouldForceOpenDomain(entity) && entity.getPersistentData().m_128459_("cnt1") <= 0.0D
				&& entity.getPersistentData().m_128459_("cnt2") <= 0.0D) {
			entity.getPersistentData().m_128347_("cnt2", 1.0D);
		}
	}

	// ─── HOOK: Post ──────────────────────────────────────────────────────────

	/**
	 * RETURN on {@code createBarrierDomainProcedure.execute}: spawns the
	 * pre-build cursed-energy particles. Paired HEAD also pins the caller
	 * frame so {@link #redirectPutDouble} can recognise a create-barrier-driven
	 * cnt1/cnt3 write. The {@code finally} guarantees the TLS frame is cleared.
	 */
	public static void onExecuteReturn(LevelAccessor world, double x, double y, double z, Entity entity) {
		try {
			spawnDomainCreationCursedEnergy(world, entity);
		} finally {
			// Pairs with the HEAD set. Cleared even if particle spawn throws.
			MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.remove();
		}
	}

	// ─── HOOK: cancelDomainExpansionProcedure refund suppression ─────────────

	/**
	 * Returns whether a cancel should skip the before-built cursed-energy
	 * refund.
	 *
	 * <p>Returns {@code true} only when {@code cnt3 < 20.0} and Z is not
	 * pressed. Held Z keeps the standard refund.</p>
	 */
	public static boolean shouldSkipCancelRefund(Entity ent) {
		if (ent == null)
			return false;
		try {
			double cnt3 = ent.getPersistentData().m_128459_("cnt3");
			boolean pressing = ent.getPersistentData().m_128471_("PRESS_Z");
			return cnt3 < 20.0D && !pressing;
		} catch (Throwable t) {
			// On read failure, do NOT suppress the refund.
			return false;
		}
	}

	// ─── HOOK: putDouble redirect helpers ────────────────────────────────────

	/**
	 * Static body for the {@code putDouble} redirect.
	 * <ul>
	 *   <li>{@code cnt1}: inside a create-barrier frame, a {@code +1} write
	 *       records the advance size under the step key; the first step jumps
	 *       to the build target.</li>
	 *   <li>{@code cnt3}: inside a create-barrier frame, advances at most 1 per
	 *       server tick and never past 20.</li>
	 *   <li>{@code cnt2}: for Open Barrier casters, swallows the reset to 0
	 *       when cnt2 is already set or the build has not started.</li>
	 * </ul>
	 *
	 * @param tag   the NBT compound passed to putDouble.
	 * @param key   the NBT key being written.
	 * @param value the requested new value.
	 */
	public static void redirectPutDouble(CompoundTag tag, String key, double value) {
		Entity ent = MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get();

		// Only act when the write is a +1 progress step.
		if ("cnt1".equals(key) && ent != null) {
			double finalCnt1 = tag.m_128459_("cnt1");
			if (Math.abs(value - (finalCnt1 + 1.0D)) < EPS) {
				long stepLong = 1L;
				// On the first step, jump straight to the build target.
				if (value <= DOMAIN_BUILD_START_CNT1 + EPS) {
					double target = resolveDomainBuildTarget(ent);
					stepLong = (long) Math.ceil(Math.max(1.0D, target - value + 1.0D));
				}
				if (stepLong > Integer.MAX_VALUE)
					stepLong = Integer.MAX_VALUE;
				int finishingStep = (int) stepLong;
				tag.m_128347_(DOMAIN_BUILD_STEP_KEY, (double) finishingStep);
				tag.m_128347_("cnt1", value);
				return;
			}
		}

		// Gate cnt3 by server tick so multiple writes on the same tick advance
		// it only once, and cap the advance to 1 unit per write.
		if ("cnt3".equals(key) && ent != null) {
			double finalCnt3 = tag.m_128459_("cnt3");

			// Once cnt3 has reached 20.0, further writes keep the current value.
			if (finalCnt3 >= 20.0D) {
				tag.m_128347_("cnt3", finalCnt3);
				return;
			}

			long nowTick = -1L;
			try {
				nowTick = ent.m_9236_().m_46467_();
			} catch (Throwable ignored) {
			}
			long last = tag.m_128454_("jja_domain_charge_last_tick");
			if (nowTick != -1L && last == nowTick) {
				// Already advanced this exact server tick — discard this write.
				tag.m_128347_("cnt3", finalCnt3);
				return;
			}
			// First write of this tick (or unknown-tick fallback) — let it through,
			// clamped to "+1 max".
			double allowedNext = value;
			if (allowedNext > finalCnt3) {
				allowedNext = Math.min(finalCnt3 + 1.0D, allowedNext);
				allowedNext = Math.min(20.0D, Math.max(finalCnt3, allowedNext));
				tag.m_128347_("cnt3", allowedNext);
				if (nowTick != -1L)
					tag.m_128356_("jja_domain_charge_last_tick", nowTick);
			} else {
				// value <= finalCnt3 (e.g. a reset) — apply unchanged.
				tag.m_128347_("cnt3", value);
			}
			return;
		}

		// Open Barrier cnt2 reset suppression: the reset to 0 is swallowed when
		// cnt2 is already set or no build progress exists (cnt1 <= 0).
		if ("cnt2".equals(key) && value <= 0.0D && shouldForceOpenDomain(ent)) {
			double existingCnt2 = (ent != null) ? ent.getPersistentData().m_128459_("cnt2") : 0.0;
			double currentCnt1 = (ent != null) ? ent.getPersistentData().m_128459_("cnt1") : 0.0;
			if (existingCnt2 > 0.0D || currentCnt1 <= 0.0D)
				return;
		}

		// Default fallthrough — write exactly what was asked, untouched.
		tag.m_128347_(key, value);
	}

	// ─── Creation cost state ──────────────────────────────────────────────────

	/** NBT flag for a paid creation cost; removed by {@link #clearDomainCreationCostState}. */
	private static final String DOMAIN_CREATE_COST_PAID_KEY = "jja_domain_create_cost_paid";

	/**
	 * Takes no charge itself; only clears the caster's creation cost state.
	 */
	public static void chargeDomainCreationCostImmediately(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		clearDomainCreationCostState(entity.getPersistentData());
	}

	/**
	 * Pre-build barrier-creation particles, shown only while {@code cnt3 < 20};
	 * players must also be holding Z.
	 */
	private static void spawnDomainCreationCursedEnergy(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (!(world instanceof ServerLevel sw))
			return;

		double cnt3 = entity.getPersistentData().m_128459_("cnt3");
		boolean pressing = entity.getPersistentData().m_128471_("PRESS_Z");
		boolean isPreBuild = cnt3 < 20.0D;
		if (!isPreBuild)
			return;

		if (entity instanceof ServerPlayer && !pressing)
			return;

		SimpleParticleType particle = getCursedEnergyParticle(entity);
		if (particle == null)
			return;

		double w = entity.m_20205_();
		double h = entity.m_20206_();
		sw.m_8767_(
				particle,
				entity.m_20185_(),
				entity.m_20186_() + h * 0.25D,
				entity.m_20189_(),
				2,
				w * 0.25D,
				h * 0.25D,
				w * 0.25D,
				0.5);
	}

	/** Picks the cursed-energy particle matching the entity's energy color. */
	private static SimpleParticleType getCursedEnergyParticle(Entity entity) {
		double color = ReturnEnergyColorProcedure.execute(entity);
		if (color <= 0.0D)
			return null;
		if (color == 1.0D)
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
		if (color == 2.0D)
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get();
		if (color == 3.0D)
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
		if (color == 4.0D)
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
		if (color == 5.0D)
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get();
		return null;
	}

	/**
	 * Removes the cost-paid flag, the per-tick charge key and the cnt1 step key.
	 */
	private static void clearDomainCreationCostState(CompoundTag tag) {
		try {
			tag.m_128473_(DOMAIN_CREATE_COST_PAID_KEY);
			tag.m_128473_("jja_domain_charge_last_tick");
			tag.m_128473_(DOMAIN_BUILD_STEP_KEY);
		} catch (Throwable t) {
			// Never let cleanup abort the caller.
		}
	}

	// ─── Open Barrier detection ──────────────────────────────────────────────

	/** Advancement ResourceLocation for the Open Barrier skill. */
	private static final ResourceLocation OPEN_BARRIER_ADV = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
			"mastery_open_barrier_type_domain");

	/**
	 * Returns {@code true} for a non-spectator, non-sneaking server player that
	 * has fully completed the
	 * {@code jujutsucraft:mastery_open_barrier_type_domain} advancement.
	 */
	private static boolean shouldForceOpenDomain(Entity entity) {
		if (!(entity instanceof ServerPlayer sp))
			return false;
		if (sp.m_5833_())
			return false; // Spectators are excluded.
		if (sp.m_6144_())
			return false; // Sneaking players are excluded.
		if (sp.m_9236_().m_5776_())
			return false;
		try {
			// No server available → treat as not-granted.
			if (sp.m_20194_() == null)
				return false;
			Advancement adv = sp.m_20194_().m_129889_().m_136041_(OPEN_BARRIER_ADV);
			if (adv == null)
				return false;
			// m_8193_() is the "is fully complete" check (vs. partial progress).
			AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
			return progress.m_8193_();
		} catch (Throwable ignored) {
			return false;
		}
	}
}
