/*
 * Runs a pull-and-convert technique for the server-side player each end-of-tick while the
 * technique is triggered. onPlayerTick passes the player to handle, which returns early when
 * isPullActive fails, on a client-side level, when the host predicate refuses or throws, or while
 * the player has either blocking effect. Otherwise handle plays the animation and runs
 * pullAndConvert. That method walks a line of scan points out in front of the player and draws
 * particles along it. At each scan point it filters nearby living entities through the
 * convertibility checks, pulls each match toward the player, and invokes the conversion procedure
 * on those within grab range. A per-player game-time stamp in persistent data spaces conversion
 * attempts at least five ticks apart.
 */
package com.dordalin.entity.technique;

import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;
import com.jujutsutweaks.system.util.HostPredicates;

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

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoPullTechniqueService {

    private static final String GETO_PULL_ATTEMPT_KEY = "DordaLinGetoPullAttempt";
    /**
     * Minimum game-tick gap between two conversion attempts by the same player, across all targets
     * and all ticks.
     */
    private static final int CONVERT_ATTEMPT_COOLDOWN_TICKS = 5;
    /**
     * Number of PRESS_SLOT_n keys scanned, n from 0 to 9.
     */
    private static final int ADDON_SLOT_COUNT = 10;

    private GetoPullTechniqueService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the technique runs once per player per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (event.player instanceof ServerPlayer sp) {
            handle(sp);
        }
    }

    /**
     * Returns true only when the pull actually ran this tick, and false for every early exit.
     */
    public static boolean handle(ServerPlayer sp) {
        if (sp == null) {
            return false;
        }

        if (!isPullActive(sp)) {
            return false;
        }

        Level level = sp.m_9236_();
        if (level.m_5776_()) {
            return false;
        }

        // If the host predicate throws, the start is refused rather than allowed.
        try {
            boolean allowed = HostPredicates.isPassiveStartAllowed(sp);
            if (!allowed) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        // If the effect registry lookup throws here, the check is skipped and the technique may
        // still run; the same holds for the next check.
        try {
            MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
            if (unstable != null && sp.m_21023_(unstable)) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        try {
            MobEffect cursed = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
            if (cursed != null && sp.m_21023_(cursed)) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        // Reapplies a 2-tick effect at amplifier 4 with no particles or icon, so it lasts only
        // while the technique keeps firing each tick.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2, 4, false, false));

        LivingEntity living = sp;

        try {
            // Sets animation id 207 through the attribute's base value. Only if that throws does
            // it write the id into the "skill" persistent double instead; a missing attribute
            // instance writes nothing.
            try {
                Attribute attr = JujutsucraftModAttributes.ANIMATION_1.get();
                AttributeInstance inst = living.m_21051_(attr);
                if (inst != null) {
                    inst.m_22100_(207);
                }
            } catch (Throwable ignored) {
                try {
                    sp.getPersistentData().m_128347_("skill", 207);
                } catch (Throwable ignored2) {
                }
            }

            try {
                PlayAnimationProcedure.execute(level, sp);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        // The cast is sound because the client-side case returned above.
        pullAndConvert((ServerLevel) level, sp);
        return true;
    }

    /**
     * A Z press counts only while the selected curse technique is 14. A matching slot press
     * activates the technique on its own, whatever is selected.
     */
    private static boolean isPullActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        if (!TechniqueRoleService.isGeto(player)) {
            return false;
        }

        boolean zPressed;
        try {
            zPressed = player.getPersistentData().m_128471_("PRESS_Z");
        } catch (Throwable t) {
            zPressed = false;
        }

        boolean slotPressed = isGetoPullSlotPressed(player);
        if (!zPressed && !slotPressed) {
            return false;
        }

        return isGetoPullSelected(player) || slotPressed;
    }

    private static boolean isGetoPullSelected(ServerPlayer player) {
        try {
            // Without the capability the Optional is empty and the result is false.
            return player.getCapability(
                            JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null
                    )
                    .map(capability ->
                            Double.compare(
                                    capability.PlayerSelectCurseTechnique,
                                    14.0
                            ) == 0
                    )
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isGetoPullSlotPressed(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        try {
            // While slot register mode is on, slot presses are ignored so that assigning a slot
            // does not fire the technique.
            if (PlayerPersistentData.getBoolean(player, "TECH_SLOT_REGISTER_MODE")) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        int getoPullSelect = (int) java.lang.Math.round(14.0);

        for (int slot = 0; slot < ADDON_SLOT_COUNT; slot++) {
            try {
                String pressKey = "PRESS_SLOT_" + slot;
                if (!PlayerPersistentData.getBoolean(player, pressKey)) {
                    continue;
                }

                // Slot entries may carry the technique id in the last two digits.
                int storedTechnique = TechniqueSlotStorage.getStoredTechnique(player, slot);
                // Examples: a stored 14 matches; 214 and 1014 also match because 214 % 100 and
                // 1014 % 100 both give 14. A stored 15 or 140 does not match. The first pressed
                // matching slot returns true, and a slot whose lookup throws is skipped.
                if (storedTechnique == getoPullSelect
                        || (storedTechnique >= 100 && storedTechnique % 100 == getoPullSelect)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static void pullAndConvert(ServerLevel level, ServerPlayer player) {
        // rangeBase scales the whole sweep: step length, particle spread and scan box size.
        double rangeBase = ReturnEntitySizeProcedure.execute(player);

        // Adding 90 degrees to the yaw makes cos/sin of yawRad give the horizontal facing used by
        // getFrontPos.
        double yawRad = java.lang.Math.toRadians(player.m_146908_() + 90.0F);
        double pitchRad = java.lang.Math.toRadians(player.m_146909_());
        double dis = 1.0 + (double) player.m_20205_();

        Vec3 start = getFrontPos(player, yawRad, pitchRad, dis);

        double xCenter = start.f_82479_;
        double yCenter = start.f_82480_;
        double zCenter = start.f_82481_;

        double searchRange = 10.0 * rangeBase;

        double counter = 0.0;
        double stepDistance = 0.0;

        Vec3 look = player.m_20154_();
        // A near-zero look vector falls back to the horizontal yaw direction, so normalising it
        // below cannot divide by zero.
        if (look.m_82553_() < 1.0E-6) {
            look = new Vec3(java.lang.Math.cos(yawRad), 0.0, java.lang.Math.sin(yawRad));
        }
        Vec3 lookDir = look.m_82541_();

        double rad = 0.0;

        double xPos = 0.0;
        double yPos = 0.0;
        double zPos = 0.0;

        // Walk forward along the look direction, drawing particles and
        // scanning for targets every 12 steps.
        for (int index = 0; index < 120; index++) {
            stepDistance += 0.25 * rangeBase;

            Vec3 scanCenter = start.m_82549_(lookDir.m_82490_(stepDistance));

            counter += 1.0;
            // The angle random-walks by up to 20 degrees per step and is sometimes negated, so the
            // particle spiral wobbles rather than circling evenly.
            rad += java.lang.Math.toRadians(java.lang.Math.random() * 20.0);

            if (java.lang.Math.random() > 0.5) {
                if (java.lang.Math.random() < 0.5) {
                    rad *= -1.0;
                }

                // The spiral radius grows with distance until it is capped at 4 * rangeBase, which
                // happens from stepDistance 16 * rangeBase, i.e. step 64 onward.
                double radialScale = java.lang.Math.min(stepDistance * 0.25, 4.0 * rangeBase);
                xPos = scanCenter.f_82479_ + java.lang.Math.cos(rad)
                        * java.lang.Math.cos(yawRad + java.lang.Math.toRadians(90.0))
                        * radialScale;
                yPos = scanCenter.f_82480_ + java.lang.Math.sin(rad) * radialScale;
                zPos = scanCenter.f_82481_ + java.lang.Math.cos(rad)
                        * java.lang.Math.sin(yawRad + java.lang.Math.toRadians(90.0))
                        * radialScale;

                ParticleGeneratorProcedure.execute(
                        level,
                        rangeBase * 0.1,
                        1.0,
                        0.0,
                        stepDistance * 0.25,
                        xPos,
                        start.f_82479_,
                        yPos,
                        start.f_82480_,
                        zPos,
                        start.f_82481_,
                        "minecraft:enchanted_hit"
                );
            }

            // Each scan resets the counter and queries a cube around the current scan point with
            // half-size 5 * rangeBase. The player is excluded, and targets are sorted
            // nearest-first to that point.
            if (!(counter < 12.0)) {
                counter = 0.0;

                List<LivingEntity> targets = level.m_6443_(
                                LivingEntity.class,
                                new AABB(scanCenter, scanCenter).m_82400_(searchRange / 2.0),
                                e -> e != player
                        )
                        .stream()
                        .sorted((a, b) -> Double.compare(
                                a.m_20238_(scanCenter),
                                b.m_20238_(scanCenter)
                        ))
                        .collect(Collectors.toList());

                // The same entity can be hit by several of the ten scans in one tick. Repeat
                // conversion attempts are limited by the cooldown in attemptConvert, not here.
                for (LivingEntity target : targets) {
                    if (!isConvertibleCursedSpirit(player, target)) {
                        continue;
                    }

                    if (!canBeConvertedNow(player, target)) {
                        continue;
                    }

                    // The pull is applied before the grab-range test, so targets still too far
                    // away keep getting drawn in on later ticks.
                    applyBlueLikePull(player, target, yawRad, pitchRad);

                    if (!isWithinGrabRange(player, target, yawRad, pitchRad)) {
                        continue;
                    }

                    attemptConvert(level, player, target);
                }
            }
        }
    }

    /**
     * Returns a point dist ahead of the player at three-quarter body height. Horizontal spread
     * shrinks with cos(pitch), and looking down (positive pitch) lowers the point.
     */
    private static Vec3 getFrontPos(Player p, double yaw, double pitch, double dist) {
        double x =
                p.m_20185_()
                        + java.lang.Math.cos(yaw) * java.lang.Math.cos(pitch) * dist;

        double y =
                p.m_20186_()
                        + p.m_20206_() * 0.75
                        - java.lang.Math.sin(pitch) * dist;

        double z =
                p.m_20189_()
                        + java.lang.Math.sin(yaw) * java.lang.Math.cos(pitch) * dist;

        return new Vec3(x, y, z);
    }

    private static boolean canBeConvertedNow(ServerPlayer player, LivingEntity target) {
        try {
            // A spirit owned by this player, with a matching non-zero friend number, always passes
            // the strength test.
            boolean friend =
                    player.m_20148_().toString().equals(
                            target.getPersistentData().m_128461_("OWNER_UUID")
                    )
                            && player.getPersistentData().m_128459_("friend_num") != 0.0
                            && player.getPersistentData().m_128459_("friend_num")
                            == target.getPersistentData().m_128459_("friend_num_worker");

            if (friend) {
                return true;
            }

            // A spirit bound to another worker number is refused once the owner check above fails.
            if (target.getPersistentData().m_128459_("friend_num_worker") != 0.0) {
                return false;
            }

            // num1 is the player's effect amplifier plus one (1 without the effect). num2 is the
            // target's amplifier (0 without it). Above 13, num1 grows only 0.3 per level; for
            // example, 15 becomes 13.6.
            double num1 = 1.0;

            LivingEntity lp = player;

            if (lp.m_21023_(MobEffects.f_19600_)) {
                num1 = lp.m_21124_(MobEffects.f_19600_).m_19564_() + 1;
            }

            double num2 = 0.0;

            if (target.m_21023_(MobEffects.f_19600_)) {
                num2 = target.m_21124_(MobEffects.f_19600_).m_19564_();
            }

            if (num1 >= 13.0) {
                num1 = 13.0 + (num1 - 13.0) * 0.3;
            }

            // A lead of at least 8 always passes: num1 10 against num2 2 gives 2 >= 2.
            if (num1 - 8.0 >= num2) {
                return true;
            }

            // Otherwise the target's tier is scaled by its health fraction. For example, num1 5
            // and num2 3 give a threshold of 2.5. At half health num3 is 3.5 and fails; at 20%
            // health it is 1.4 and passes. The 0.01 floors keep the ratio finite.
            double num3 =
                    (num2 + 4.0)
                            * (java.lang.Math.max(target.m_21223_(), 0.01)
                            / java.lang.Math.max(target.m_21233_(), 0.01));

            return num1 * 0.5 >= num3;
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: convertability check failed", t);
            }
            return false;
        }
    }

    /**
     * Accepts only living non-player entities flagged CursedSpirit with select and
     * friend_num_worker both zero, and only while the player is outside the named manipulation
     * dimension.
     */
    private static boolean isConvertibleCursedSpirit(Player player, LivingEntity target) {
        try {
            if (!target.m_6084_()) {
                return false;
            }

            if (target instanceof Player) {
                return false;
            }

            CompoundTag data = target.getPersistentData();
            if (!data.m_128471_("CursedSpirit")) {
                return false;
            }

            if (data.m_128459_("select") != 0.0) {
                return false;
            }

            if (data.m_128459_("friend_num_worker") != 0.0) {
                return false;
            }

            ResourceKey<Level> forbidden =
                    ResourceKey.m_135785_(
                            Registries.f_256858_,
                            ResourceLocation.fromNamespaceAndPath(
                                    "jujutsucraft",
                                    "cursed_spirit_manipulation_dimension"
                            )
                    );

            return !player.m_9236_().m_46472_().equals(forbidden);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: convertible check failed", t);
            }
            return false;
        }
    }

    private static void applyBlueLikePull(
            Player player,
            LivingEntity target,
            double yawRad,
            double pitchRad
    ) {
        // The pull acts only on even game ticks, halving how often the velocity is adjusted.
        if ((player.m_9236_().m_46467_() & 1L) != 0L) {
            return;
        }

        ReturnEntitySizeProcedure.execute(player);

        double dis = 2.0 + (double) player.m_20205_();

        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();

        double centerX =
                px
                        + java.lang.Math.cos(yawRad)
                        * java.lang.Math.cos(pitchRad)
                        * dis;

        double centerY =
                py
                        + player.m_20206_() * 0.5
                        + java.lang.Math.sin(pitchRad) * -1.0 * dis;

        double centerZ =
                pz
                        + java.lang.Math.sin(yawRad)
                        * java.lang.Math.cos(pitchRad)
                        * dis;

        // The offset from the pull centre is rescaled below to length 3 pointing back toward the
        // centre. The centre sits 2 plus the player's width ahead at mid-body height.
        double x_knockback = target.m_20185_() - centerX;
        double y_knockback = target.m_20186_() + target.m_20206_() * 0.5 - centerY;
        double z_knockback = target.m_20189_() - centerZ;

        double dis2 =
                java.lang.Math.sqrt(
                        x_knockback * x_knockback
                                + y_knockback * y_knockback
                                + z_knockback * z_knockback
                );

        // Within 2.5 blocks of the player the target's velocity is set to zero, holding it in
        // place instead of pulling.
        if (GetDistanceIteratorProcedure.execute(player, target) < 2.5) {
            x_knockback = 0.0;
            y_knockback = 0.0;
            z_knockback = 0.0;
        } else {
            double knockback = -3.0;

            x_knockback = x_knockback / dis2 * knockback;
            y_knockback = y_knockback / dis2 * knockback;
            z_knockback = z_knockback / dis2 * knockback;

            Vec3 vel = target.m_20184_();
            boolean playerFlag = target instanceof Player;

            // When the current velocity lies outside the band set by 0.9 and 1.1 times the pull
            // component, 5% of the pull (15% for players) is added to it. Otherwise the velocity
            // is kept, which eases the target toward the pull speed over several ticks.
            if (x_knockback * 1.1 < vel.f_82479_ || x_knockback * 0.9 > vel.f_82479_) {
                x_knockback = vel.f_82479_ + x_knockback * (playerFlag ? 0.15 : 0.05);
            } else {
                x_knockback = vel.f_82479_;
            }

            if (y_knockback * 1.1 < vel.f_82480_ || y_knockback * 0.9 > vel.f_82480_) {
                y_knockback = vel.f_82480_ + y_knockback * (playerFlag ? 0.15 : 0.05);
            } else {
                y_knockback = vel.f_82480_;
            }

            if (z_knockback * 1.1 < vel.f_82481_ || z_knockback * 0.9 > vel.f_82481_) {
                z_knockback = vel.f_82481_ + z_knockback * (playerFlag ? 0.15 : 0.05);
            } else {
                z_knockback = vel.f_82481_;
            }

            // Grounded targets get at least 0.5 upward so they lift off instead of dragging along
            // the floor.
            if (target.m_20096_()) {
                y_knockback = java.lang.Math.max(y_knockback, 0.5);
            }
        }

        // Vertical speed is capped at 1.5 when applied.
        EntityVectorProcedure.execute(
                target,
                x_knockback,
                java.lang.Math.min(y_knockback, 1.5),
                z_knockback
        );
    }

    private static boolean isWithinGrabRange(
            Player player,
            LivingEntity target,
            double yawRad,
            double pitchRad
    ) {
        try {
            double grabRadius = 2.5 + (double) player.m_20205_();
            // This is (2 * grabRadius)², so the test accepts distances up to twice grabRadius.
            // With a width of 0.6, grabRadius is 3.1 and targets up to 6.2 blocks from the grab
            // centre qualify.
            double convertSq = 4.0 * grabRadius * grabRadius;
            double range = ReturnEntitySizeProcedure.execute(player);
            Vec3 grabCenter = getFrontPos(player, yawRad, pitchRad, range);
            return target.m_20238_(grabCenter) <= convertSq;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void attemptConvert(ServerLevel level, ServerPlayer player, LivingEntity target) {
        try {
            // A missing stamp reads as 0, so the first attempt always passes. The stamp is written
            // before the procedure runs, so a failed or refused attempt still starts the 5-tick
            // wait. If this block throws, the attempt goes ahead without any cooldown.
            long tick = level.m_46467_();
            long last = player.getPersistentData().m_128454_(GETO_PULL_ATTEMPT_KEY);

            if (tick - last < (long) CONVERT_ATTEMPT_COOLDOWN_TICKS) {
                return;
            }

            player.getPersistentData().m_128356_(GETO_PULL_ATTEMPT_KEY, tick);
        } catch (Throwable ignored) {
        }

        try {
            double dis = GetDistanceIteratorProcedure.execute(player, target);
            // A non-positive distance from the iterator skips the attempt.
            if (dis <= 0.0) {
                return;
            }

            Test1Procedure.execute(
                    level,
                    target.m_20185_(),
                    target.m_20186_(),
                    target.m_20189_(),
                    target,
                    player
            );
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GetoPullTechniqueService: Test1 invoke failed", t);
            } else {
                // Without debug logging only the exception class name is logged, at warn level.
                DordaLinConstants.LOGGER.warn(
                        "GetoPullTechniqueService: Test1 invoke failed: {}",
                        t.getClass().getSimpleName()
                );
            }
        }
    }
}
