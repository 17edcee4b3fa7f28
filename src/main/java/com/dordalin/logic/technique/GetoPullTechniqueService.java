/*
 * On each server player tick, when the player passes the Geto role check, has PRESS_Z set, has
 * curse technique selection 14 and clears the host and effect gates, this code applies a short
 * effect, sets an animation value of 207 and sweeps a scan point forward along the look direction.
 * handle is the entry point that onPlayerTick calls. pullAndConvert moves the scan point 120
 * steps, and every 12th step it queries living entities around that point. It passes them through
 * isConvertibleCursedSpirit and canBeConvertedNow, pushes the ones that pass toward a point in
 * front of the player, and gives those close enough to attemptConvert. The only state kept between
 * ticks is the last-attempt tick in the player's persistent data, which throttles Test1Procedure.
 */
package com.dordalin.logic.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.jujutsutweaks.utils.HostPredicates;

import java.util.List;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.EntityVectorProcedure;
import net.mcreator.jujutsucraft.procedures.GetDistanceIteratorProcedure;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucraft.procedures.Test1Procedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles Geto's "Z pull" behavior.
 *
 * When Geto selects the "pull" skill and presses Z, cursed spirits are
 * dragged toward the caster (blue-like). If a spirit is close enough,
 * convert it (Test1).
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoPullTechniqueService {

    /**
     * Persistent-data key on the player holding the game tick of the last conversion attempt;
     * attemptConvert is the only code that reads or writes it.
     */
    private static final String GETO_PULL_ATTEMPT_KEY = "DordaLinGetoPullAttempt";

    // Minimum ticks between conversion attempts.
    private static final int CONVERT_ATTEMPT_COOLDOWN_TICKS = 5;

    private GetoPullTechniqueService() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the sweep runs once per tick instead of once per
        // phase.
        if (event.phase != TickEvent.Phase.END)
            return;
        // Only ServerPlayer instances go on, since handle and pullAndConvert need a server player
        // and a ServerLevel.
        if (!(event.player instanceof ServerPlayer sp))
            return;
        handle(sp);
    }

    /**
     * Returns true only when every gate passed and the full sweep ran this tick; false means
     * nothing was applied. The whole 120-step sweep repeats on every qualifying tick.
     */
    public static boolean handle(ServerPlayer sp) {
        if (sp == null)
            return false;
        if (!isPullActive(sp))
            return false;

        Level level = sp.m_9236_();
        if (level.m_5776_())
            return false;

        // Decide whether host allows passive-style techniques to auto-start.
        try {
            // An exception from the host predicate counts as not allowed, so a failing check
            // blocks the technique.
            boolean allowed = HostPredicates.isPassiveStartAllowed(sp);
            if (!allowed) return false;
        } catch (Throwable ignored) {
            return false;
        }

        try {
            // skip if unstable / cursed technique
            MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
            // Unlike the host gate, an exception while looking up these effects is swallowed and
            // does not block.
            if (unstable != null && sp.m_21023_(unstable)) return false;
        } catch (Throwable ignored) {}

        try {
            MobEffect cursed = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
            if (cursed != null && sp.m_21023_(cursed)) return false;
        } catch (Throwable ignored) {}

        // Lock self
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2, 4, false, false));

        // Set the animation attribute to 207 (falls back to the "skill" tag).
        LivingEntity living = (LivingEntity) sp;
        // The persistent "skill" value is written only when the attribute lookup throws. If the
        // lookup succeeds but the player has no instance of the attribute, neither value is set.
        try {
            try {
                Attribute attr = JujutsucraftModAttributes.ANIMATION_1.get();
                AttributeInstance inst = living.m_21051_(attr);
                if (inst != null) {
                    inst.m_22100_(207.0);
                }
            } catch (Throwable ignored) {
                try {
                    sp.getPersistentData().m_128347_("skill", 207.0);
                } catch (Throwable ignored2) {}
            }

            try {
                // Animation playback runs whichever path set the value, and its failures are
                // ignored so they never stop the pull.
                PlayAnimationProcedure.execute(level, sp);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        // Pull + convert
        pullAndConvert((ServerLevel) level, sp);
        return true;
    }

    /**
     * Checks run in order: role, then the PRESS_Z flag in persistent data, then the technique
     * selection. Any read failure gives false.
     */
    private static boolean isPullActive(ServerPlayer player) {
        if (player == null)
            return false;
        if (!TechniqueRoleService.isGeto(player))
            return false;
        try {
            if (!player.getPersistentData().m_128471_("PRESS_Z"))
                return false;
        } catch (Throwable ignored) {
            return false;
        }
        return isGetoPullSelected(player);
    }

    /**
     * Requires an exact match on selection 14.0. A missing capability maps to false through
     * orElse.
     */
    private static boolean isGetoPullSelected(ServerPlayer player) {
        try {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> Double.compare(vars.PlayerSelectCurseTechnique, 14.0) == 0).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans along the look direction, then pulls and converts targets that come close.
     */
    private static void pullAndConvert(ServerLevel level, ServerPlayer player) {
        // rangeBase scales the whole sweep: each step is 0.25×rangeBase, the search cube has edge
        // 10×rangeBase, and the particle radius is capped at 4×rangeBase.
        double rangeBase = ReturnEntitySizeProcedure.execute(player);

        // Adding 90 degrees to yaw turns it into the cos/sin horizontal basis used below. The
        // start point sits 1 + width ahead at 0.75 of the player's height, with the pitch term
        // negated.
        double yawRad = Math.toRadians(player.m_146908_() + 90.0F);
        double pitchRad = Math.toRadians(player.m_146909_());
        double dis = (1.0 + player.m_20205_());

        double xCenter = player.m_20185_() + Math.cos(yawRad) * Math.cos(pitchRad) * dis;
        double yCenter = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(pitchRad) * -1.0 * dis;
        double zCenter = player.m_20189_() + Math.sin(yawRad) * Math.cos(pitchRad) * dis;


        // This is the full edge of the query cube, because the box is inflated by half of it on
        // each side. With rangeBase 1 the cube is 10 blocks across.
        double searchRange = 10.0 * rangeBase;

        // 120 iterations with periodic scans
        double counter = 0.0;
        double stepDistance = 0.0;

        // If the look vector has near-zero length, a horizontal direction is rebuilt from yaw so
        // that the normalisation below has a usable vector.
        Vec3 look = player.m_20154_();
        if (look.m_82553_() < 1.0e-6) {
            look = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        }
        Vec3 lookDir = look.m_82541_();

        // Random drift state (visual only)
        double rad = 0.0;
        double xPos = 0.0, yPos = 0.0, zPos = 0.0;

        // Keep the start separate so particles can drift around the scan center
        Vec3 start = new Vec3(xCenter, yCenter, zCenter);

        // With rangeBase 1, the scan point ends 30 blocks ahead. The counter reaches 12 on every
        // twelfth step, so scans happen 10 times, at distances 3, 6 and so on up to 30.
        for (int index = 0; index < 120; index++) {
            // advance the scan center along the look direction each iteration
            stepDistance += (0.25 * rangeBase);
            Vec3 scanCenter = start.m_82549_(lookDir.m_82490_(stepDistance));

            counter += 1.0;

            // drift
            rad += Math.toRadians((Math.random() * 20.0));

            // particles only sometimes
            if (Math.random() > 0.5) {
                // randomize direction of drift
                if (Math.random() < 0.5) {
                    // rad gains 0–20 random degrees each step and may flip sign on steps that
                    // spawn particles, so the drift angle wanders instead of spinning one way.
                    rad *= -1.0;
                }

                // particles drift radially from current center position
                double radialScale = Math.min(stepDistance * 0.25, 4.0 * rangeBase);
                // The horizontal offset runs along yaw plus 90 degrees, at right angles to the
                // sweep, and the vertical offset uses sin(rad), so particles circle the scan
                // point.
                xPos = scanCenter.f_82479_ + Math.cos(rad) * Math.cos(yawRad + Math.toRadians(90.0)) * radialScale;
                yPos = scanCenter.f_82480_ + Math.sin(rad) * radialScale;
                zPos = scanCenter.f_82481_ + Math.cos(rad) * Math.sin(yawRad + Math.toRadians(90.0)) * radialScale;

                ParticleGeneratorProcedure.execute(level,
                        rangeBase * 0.1,
                        1.0,
                        0.0,
                        stepDistance * 0.25,
                        xPos, start.f_82479_,
                        yPos, start.f_82480_,
                        zPos, start.f_82481_,
                        "minecraft:enchanted_hit");
            }

            // scan + convert every 12 iterations
            if (counter < 12.0)
                continue;
            // Resetting the counter here spaces the scans 12 steps apart.
            counter = 0.0;

            // Search around the *scan* center
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, new AABB(scanCenter, scanCenter).m_82400_(searchRange / 2.0),
                            e -> e != player)
                    .stream()
                    .sorted((a, b) -> Double.compare(a.m_20238_(scanCenter), b.m_20238_(scanCenter)))
                    .collect(Collectors.toList());
            // Targets arrive nearest-first to the scan point. Because attemptConvert records the
            // tick on its first call, later calls in the same tick are throttled. In practice at
            // most one conversion is tried per 5 ticks, on the first qualifying target found.
            for (LivingEntity target : targets) {
                // Eligibility is checked before the strength test, and only targets that pass both
                // are pushed. So spirits that cannot be converted are never moved.
                if (!isConvertibleCursedSpirit(player, target))
                    continue;

                // Only pull targets that could actually be converted
                if (!canBeConvertedNow(player, target))
                    continue;

                // Pull like a weaker blue (only when actually convertable)
                applyBlueLikePull(player, target, yawRad, pitchRad);

                // If close enough, attempt conversion immediately (throttled)
                if (!isWithinGrabRange(player, target, yawRad, pitchRad))
                    continue;
                // The grab test uses the player's position, not the scan point, so only targets
                // already near the caster reach this call.
                attemptConvert(level, player, target);
            }
        }
    }

    /**
     * Compares strength amplifiers and target health to decide if the target can be taken now. Any
     * exception counts as not convertible.
     */
    private static boolean canBeConvertedNow(ServerPlayer player, LivingEntity target) {
        try {
            // ---------------------------------------------------------------
            // Ownership / same-owner bypass (friend_num + worker friend_num)
            // ---------------------------------------------------------------
            boolean friend =
                    player.m_20148_().equals(target.getPersistentData().m_128461_("OWNER_UUID"))
                            && player.getPersistentData().m_128459_("friend_num") != 0.0
                            && player.getPersistentData().m_128459_("friend_num")
                            == target.getPersistentData().m_128459_("friend_num_worker");

            if (friend)
                return true;

            // Already bound to someone else
            if (target.getPersistentData().m_128459_("friend_num_worker") != 0.0)
                return false;

            // ---------------------------------------------------------------
            // Strength-effect gating
            // ---------------------------------------------------------------
            double num1 = 1.0;
            // num1 is the caster's strength amplifier + 1, or 1 without the effect. num2 is the
            // target's amplifier, or 0 without it.
            LivingEntity playerEntity = (LivingEntity) player;
            if (playerEntity.m_21023_(MobEffects.f_19600_))
                num1 = playerEntity.m_21124_(MobEffects.f_19600_).m_19564_() + 1.0;

            double num2 = 0.0;
            if (target.m_21023_(MobEffects.f_19600_))
                num2 = target.m_21124_(MobEffects.f_19600_).m_19564_();

            // overload damp factor
            if (num1 >= 13.0) {
                // Above 13, the extra strength counts at 30%. For example, num1 16 becomes 13 +
                // 3×0.3 = 13.9.
                num1 = 13.0 + (num1 - 13.0) * 0.3;
            }

            // caster far stronger: always convertable
            if (num1 - 8.0 >= num2)
                return true;

            // Despite its name this holds current health. The ratio is formed in num3. Both values
            // are floored at 0.01 so the division never uses zero.
            double healthRatio = Math.max(target.m_21223_(), 0.01);
            double maxHealth = Math.max(target.m_21233_(), 0.01);

            // Example: neither side has strength, so num1 is 1 and num2 is 0. At full health num3
            // is 4 and 0.5 ≥ 4 fails. At 10% health num3 is 0.4 and the target is convertible. A
            // caster at amplifier 9 (num1 10) passes the earlier check against any target
            // amplifier up to 2.
            double num3 = (num2 + 4.0) * (healthRatio / maxHealth);

            // convertable
            return num1 * 0.5 >= num3;

        } catch (Throwable t) {
            // Failures are logged only when debug logging is enabled, and they make the target
            // count as not convertible.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: convertability check failed", t);
            }
            return false;
        }
    }

    /**
     * Accepts only non-player targets flagged CursedSpirit, with select 0 and no
     * friend_num_worker, that also pass the first state check.
     */
    private static boolean isConvertibleCursedSpirit(Player player, LivingEntity target) {
        try {
            if (!target.m_6084_())
                return false;
            if (target instanceof Player)
                return false;
            CompoundTag data = target.getPersistentData();
            if (!data.m_128471_("CursedSpirit"))
                return false;
            if (data.m_128459_("select") != 0.0)
                return false;
            if (data.m_128459_("friend_num_worker") != 0.0)
                return false;

            // Not usable inside the cursed spirit manipulation dimension
            ResourceKey<Level> forbidden = ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "cursed_spirit_manipulation_dimension"));
            // The dimension checked is the player's, not the target's.
            if (player.m_9236_().m_46472_().equals(forbidden))
                return false;

            return true;
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: convertible check failed", t);
            }
            return false;
        }
    }

    /**
     * The pull point sits rangeBase ahead of the player, which is closer than the scan start. The
     * push has magnitude 0.5×rangeBase, toward that point, in a single call to
     * EntityVectorProcedure. Errors are ignored.
     */
    private static void applyBlueLikePull(Player player, LivingEntity target, double yawRad, double pitchRad) {
        try {
            double range = ReturnEntitySizeProcedure.execute(player);
            double xCenter = player.m_20185_() + Math.cos(yawRad) * Math.cos(pitchRad) * range;
            double yCenter = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(pitchRad) * -1.0 * range;
            double zCenter = player.m_20189_() + Math.sin(yawRad) * Math.cos(pitchRad) * range;

            double power = 0.5 * range; // weaker than blue but has impact
            Vec3 center = new Vec3(xCenter, yCenter, zCenter);
            Vec3 toCenter = center.m_82546_(target.m_20182_());
            Vec3 force = toCenter.m_82541_().m_82490_(power);

            EntityVectorProcedure.execute(target, force.f_82479_, force.f_82480_, force.f_82481_);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Measures against the same point that applyBlueLikePull pushes toward, so pulled targets
     * converge on it. The threshold is 4.0 on the returned distance value.
     */
    private static boolean isWithinGrabRange(Player player, LivingEntity target, double yawRad, double pitchRad) {
        try {
            double range = ReturnEntitySizeProcedure.execute(player);
            double xCenter = player.m_20185_() + Math.cos(yawRad) * Math.cos(pitchRad) * range;
            double yCenter = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(pitchRad) * -1.0 * range;
            double zCenter = player.m_20189_() + Math.sin(yawRad) * Math.cos(pitchRad) * range;
            return target.m_20275_(xCenter, yCenter, zCenter) <= 4.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void attemptConvert(ServerLevel level, ServerPlayer player, LivingEntity target) {
        // Antispam: avoid running Test1 every tick while close.
        try {
            // Example: an attempt at tick 100 blocks ticks 100–104, and the next attempt can run
            // at 105. If this block throws, the throttle is skipped and the attempt goes ahead.
            long tick = level.m_46467_();
            long last = player.getPersistentData().m_128454_(GETO_PULL_ATTEMPT_KEY);
            if (tick - last < CONVERT_ATTEMPT_COOLDOWN_TICKS)
                return;
            player.getPersistentData().m_128356_(GETO_PULL_ATTEMPT_KEY, tick);
        } catch (Throwable ignored) {
        }

        // Distance check, then attempt conversion.
        try {
            double dis = GetDistanceIteratorProcedure.execute(player, target);
            // A non-positive distance from GetDistanceIteratorProcedure cancels the attempt. The
            // tick has already been recorded, so the cooldown still applies.
            if (dis <= 0.0)
                return;
            Test1Procedure.execute(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), target, player);
        } catch (Throwable t) {
            // With debug logging on, the full exception is logged at debug level. Otherwise only
            // its class name is logged, as a warning.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: Test1 invoke failed", t);
            } else {
                DordaLinConstants.LOGGER.warn("GetoPullTechniqueService: Test1 invoke failed: {}", t.getClass().getSimpleName());
            }
        }
    }
}
