/*
 * Lets a server player apply the reverse cursed technique to others ("output") when a config
 * switch, an advancement, a personal toggle and a not-a-cursed-spirit check all pass. The redirect
 * methods replace a flag read and an entity-type tag test. For an eligible caster they make
 * PRESS_M read true and make one vanilla entity type pass the tag. When the technique effect is
 * added to a target, both target and caster are marked with the caster's UUID and an expiry tick.
 * Each distinct target per game tick is counted on the caster, and consumeOutputTargetCount reads
 * that count and resets it.
 */
package com.dordalin.logic.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.PlayerPersistentData;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RctOutputService {

    private static final String RCT_OUTPUT_COUNT_KEY = "dordalin_rct_output_count";
    private static final String RCT_OUTPUT_COUNT_TICK_KEY = "dordalin_rct_output_count_tick";
    private static final String RCT_OUTPUT_TARGET_TICK_KEY = "dordalin_rct_output_target_tick";

    private RctOutputService() {
    }

    private static boolean hasRctOutputAdvancement(ServerPlayer player) {
        try {
            if (player == null || player.m_20194_() == null)return false;
            Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "rct_output"));
            // The advancement must exist on the server and be fully completed for this player.
            return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isRctOutputEnabled(ServerPlayer player) {
        try {
            return PlayerPersistentData.getRctOutputToggle(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isFeatureEnabledByGamerule(ServerPlayer player) {
        try {
            return DordaLinConfigs.ENABLE_RCT_OUTPUT.get();
        } catch (Throwable ignored) {
            // Unlike the other checks, a failed config read leaves the feature on.
            return true;
        }
    }

    private static boolean isCursedSpirit(Entity entity) {
        try {
            // Players are judged through PlayerPersistentData, and other entities by their
            // "CursedSpirit" boolean in persistent data.
            if (entity instanceof Player p)return PlayerPersistentData.isCursedSpirit(p);
            return entity != null && entity.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every check must pass. Any non-server player, or a client-side level, is rejected before
     * config or advancement lookups.
     */
    public static boolean canUseRctOutput(Entity caster) {
        if (!(caster instanceof ServerPlayer player))return false;
        if (player.m_9236_().m_5776_())return false;
        if (isCursedSpirit(player))return false;
        if (!isFeatureEnabledByGamerule(player))return false;
        if (!hasRctOutputAdvancement(player))return false;
        return isRctOutputEnabled(player);
    }

    public static boolean redirectPressM(CompoundTag tag, String key, Entity caster) {
        try {
            // Keys other than PRESS_M are read from the tag unchanged.
            if (!"PRESS_M".equals(key))return tag.m_128471_(key);
            // For an eligible caster PRESS_M reads true whatever value is stored.
            if (canUseRctOutput(caster))return true;
            return tag.m_128471_(key);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean redirectCanUseRctOutputTag(EntityType<?> type, TagKey<EntityType<?>> tag, Entity caster) {
        try {
            // Only that one entity type is forced into the tag, and only for an eligible caster.
            // Every other case falls back to the normal tag test.
            if (canUseRctOutput(caster) && type == net.minecraft.world.entity.EntityType.f_20532_)return true;
            return type.m_204039_(tag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void maybeMarkTargetOnRctAddEffect(LivingEntity target, MobEffectInstance instance, Entity caster) {
        if (target == null)return;
        if (!canUseRctOutput(caster))return;
        try {
            MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
            // The method returns early only when both the effect and the instance are known and
            // they differ. A null instance or an unregistered effect still lets the marking go
            // ahead.
            if (rct != null && instance != null && instance.m_19544_() != rct)return;
        } catch (Throwable ignored) {
            return;
        }

        UUID casterUuid;
        try {
            casterUuid = caster.m_20148_();
        } catch (Throwable ignored) {
            return;
        }

        long expire;
        try {
            // Example: at game time 1000 the mark expires at 1010. If the time cannot be read, the
            // expiry becomes 0.
            expire = target.m_9236_().m_46467_() + RctUtil.RCT_OUTPUT_TTL_TICKS;
        } catch (Throwable ignored) {
            expire = 0L;
        }

        try {
            target.getPersistentData().m_128362_(RctUtil.RCT_OUTPUT_CASTER_UUID_KEY, casterUuid);
            target.getPersistentData().m_128356_(RctUtil.RCT_OUTPUT_EXPIRE_TICK_KEY, expire);
        } catch (Throwable ignored) {}

        try {
            // The caster receives the same UUID and expiry, marking it with its own id.
            caster.getPersistentData().m_128362_(RctUtil.RCT_OUTPUT_CASTER_UUID_KEY, casterUuid);
            caster.getPersistentData().m_128356_(RctUtil.RCT_OUTPUT_EXPIRE_TICK_KEY, expire);
        } catch (Throwable ignored) {}

        try {
            recordOutputTarget(caster, target);
        } catch (Throwable ignored) {}
    }

    private static void recordOutputTarget(Entity caster, LivingEntity target) {
        if (caster == null || target == null)return;
        // Self-targeting is not counted.
        if (caster.m_20148_().equals(target.m_20148_()))return;
        if (!(caster instanceof ServerPlayer sp))return;

        long now = target.m_9236_() != null ? target.m_9236_().m_46467_() : 0L;
        long lastTargetTick = target.getPersistentData().m_128454_(RCT_OUTPUT_TARGET_TICK_KEY);
        // The tick stamp is kept on the target, so a target is counted at most once per game tick
        // even when several casters reach it.
        if (lastTargetTick == now)return;
        target.getPersistentData().m_128356_(RCT_OUTPUT_TARGET_TICK_KEY, now);

        CompoundTag tag = sp.getPersistentData();
        long lastTick = tag.m_128454_(RCT_OUTPUT_COUNT_TICK_KEY);
        // The count restarts at 0 when a new tick begins. Example: two different targets reached
        // during tick 500 leave the count at 2.
        if (lastTick != now) {
            tag.m_128356_(RCT_OUTPUT_COUNT_TICK_KEY, now);
            tag.m_128405_(RCT_OUTPUT_COUNT_KEY, 0);
        }
        int count = tag.m_128451_(RCT_OUTPUT_COUNT_KEY);
        tag.m_128405_(RCT_OUTPUT_COUNT_KEY, count + 1);
    }

    public static int consumeOutputTargetCount(ServerPlayer caster) {
        if (caster == null)return 0;
        CompoundTag tag = caster.getPersistentData();
        int count = tag.m_128451_(RCT_OUTPUT_COUNT_KEY);
        // Reset only when positive, so reading an empty count writes nothing.
        if (count > 0) {
            tag.m_128405_(RCT_OUTPUT_COUNT_KEY, 0);
        }
        return count;
    }

    public static double computeOutputHealAmount(LivingEntity caster, LivingEntity target, double baseAmount) {
        if (caster == null || target == null)return baseAmount;
        if (baseAmount <= 0.0D)return baseAmount;

        int casterAmp = 0;
        int targetAmp = 0;
        try {
            if (caster.m_21023_(MobEffects.f_19600_)) {
                MobEffectInstance inst = caster.m_21124_(MobEffects.f_19600_);
                casterAmp = inst != null ? inst.m_19564_() : 0;
            }
            if (target.m_21023_(MobEffects.f_19600_)) {
                MobEffectInstance inst = target.m_21124_(MobEffects.f_19600_);
                targetAmp = inst != null ? inst.m_19564_() : 0;
            }
        } catch (Throwable ignored) {}

        // Amplifiers of the same vanilla effect on both sides set the ratio. Example: caster
        // amplifier 1 and no effect on the target give (1+1)/(0+1) = 2.0.
        double ratio = (casterAmp + 1.0D) / (targetAmp + 1.0D);

        double advMul = 1.0D;
        double zoneMul = 1.0D;

        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            if (zone != null && caster.m_21023_(zone)) {
                MobEffectInstance inst = caster.m_21124_(zone);
                int amp = inst != null ? inst.m_19564_() : 0;
                // Zone amplifier 0 gives 1.25 and amplifier 1 gives 1.5.
                zoneMul = 1.0D + (amp + 1) * 0.25D;
            }
        } catch (Throwable ignored) {}

        double fatigueMul = RctEffects.getFatigueMultiplierFromDuration(caster);
        // A non-positive fatigue value is treated as 1, which avoids dividing by zero or by a
        // negative number.
        if (fatigueMul <= 0.0D)fatigueMul = 1.0D;
        // advMul stays 1.0 here. Example: base 10, ratio 2, zone 1.25 and fatigue 1.5 give 10 × 2
        // × 1.25 / 1.5 ≈ 16.67.
        double multiplier = advMul * zoneMul / fatigueMul;

        return Math.max(0.0D, baseAmount * ratio * multiplier);
    }

    /**
     * Returns the command exactly as passed in.
     */
    public static String modifyJjcHealCommand(String command, Entity caster) {
        return command;
    }

    /**
     * Returns the amount exactly as passed in.
     */
    public static float modifyRctDamageAmount(float amount, Entity caster) {
        return amount;
    }
}
