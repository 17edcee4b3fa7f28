/*
 * Tracks which server players applied reverse cursed technique output to a target during one tick,
 * and turns that batch into a summed scale factor. recordOutputSource stores each distinct source
 * UUID as a string in the target's persistent data, beside the level tick the batch belongs to. It
 * charges the source an extra curse power drain only the first time that source is recorded.
 * consumeAggregatedScale later reads the batch, clears both keys and sums a strength ratio for
 * each source it can still find. Records must precede the consume in the same tick, because a
 * batch from an older tick is replaced by the next record.
 */
package com.dordalin.entity.rct;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RctOutputHostAdjustmentService {

    private static final String NBT_OUTPUT_BATCH_TICK = "JJA_RCT_OUTPUT_BATCH_TICK";
    private static final String NBT_OUTPUT_SOURCES = "JJA_RCT_OUTPUT_SOURCES";

    private static final double NON_CURSED_SPIRIT_MULTIPLIER = 0.5;

    private RctOutputHostAdjustmentService() {

    }

    /**
     * Only server players count as sources. A repeat call from the same player in the same tick
     * puts the stored list back without appending or charging, so each player pays the extra drain
     * at most once per target per tick.
     */
    public static void recordOutputSource(Entity sourceEntity, LivingEntity target) {
        if (!(sourceEntity instanceof ServerPlayer)) {
            return;
        }
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }

        UUID sourceId = sourceEntity.m_20148_();
        if (sourceId == null) {
            return;
        }

        CompoundTag tag = target.getPersistentData();
        long tick = target.m_9236_().m_46467_();
        ListTag sources = getOrCreateBatchSourceList(tag, tick);
        String idStr = sourceId.toString();
        if (containsString(sources, idStr)) {
            tag.m_128365_(NBT_OUTPUT_SOURCES, sources);
            return;
        }

        sources.add(StringTag.m_129297_(idStr));
        tag.m_128365_(NBT_OUTPUT_SOURCES, sources);


        if (sourceEntity instanceof Player) {
            tag.m_128356_("JJA_RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK", tick);
        }


        applyExtraOutputCostIfPlayer(sourceEntity);
    }

    /**
     * This and consumeAggregatedHealMultiplier run the same computation, and both clear the batch,
     * so only the first of them called after the records sees it.
     */
    public static OutputAggregationResult consumeAggregatedOutputAmount(LivingEntity target) {
        return consumeAggregatedScale(target);
    }

    public static OutputAggregationResult consumeAggregatedHealMultiplier(LivingEntity target) {
        return consumeAggregatedScale(target);
    }

    private static OutputAggregationResult consumeAggregatedScale(LivingEntity target) {
        if (target == null) {
            return new OutputAggregationResult(false, 0.0);
        }

        BatchData batch = consumeBatchSources(target);

        if (!batch.hasBatch) {
            return new OutputAggregationResult(false, 0.0);
        }

        // Example: sources at effect levels 2 and 3 on a level-1 CursedSpirit target give 2.0 +
        // 3.0 = 5.0, or 2.5 if the target is unmarked. Sources that no longer resolve, or whose
        // scale is non-positive, add nothing, so the result can have hasBatch true with a total of
        // 0.0.
        double total = 0.0;
        for (UUID id : batch.sourceIds) {
            LivingEntity source = resolveSource(target, id);
            if (source == null) {
                continue;
            }

            double scale = computePerSourceScale(source, target);
            if (!Double.isFinite(scale) || scale <= 0.0) {
                continue;
            }

            total += scale;
        }

        if (!Double.isFinite(total) || total < 0.0) {
            total = 0.0;
        }

        return new OutputAggregationResult(true, total);
    }

    /**
     * Divides the source's effect level by the target's, each at least 1. Example: source
     * amplifier 1 (level 2) on a target without the effect (level 1) gives 2.0, or 1.0 when the
     * target is not marked CursedSpirit.
     */
    private static double computePerSourceScale(LivingEntity source, LivingEntity target) {
        double sourceStrength = getStrengthAmplifier(source);
        double targetStrength = getStrengthAmplifier(target);
        if (!Double.isFinite(sourceStrength) || !Double.isFinite(targetStrength) || targetStrength <= 0.0) {
            return 0.0;
        }

        double strengthRatio = sourceStrength / targetStrength;
        double nonCursedPenalty = isCursedSpirit(target) ? 1.0 : NON_CURSED_SPIRIT_MULTIPLIER;
        double scaled = strengthRatio * nonCursedPenalty;
        return (!Double.isFinite(scaled) || scaled <= 0.0) ? 0.0 : scaled;
    }

    private static boolean isCursedSpirit(LivingEntity living) {
        if (living == null) {
            return false;
        }
        try {
            return living.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns amplifier + 1, treating a missing effect or a negative amplifier as level 1. Null
     * input or any thrown error gives 1.0, which keeps the divisor in computePerSourceScale
     * positive.
     */
    private static double getStrengthAmplifier(LivingEntity living) {
        if (living == null) {
            return 1.0;
        }
        try {
            MobEffectInstance inst = living.m_21124_(MobEffects.f_19600_);
            int amp = inst != null ? Math.max(inst.m_19564_(), 0) : 0;
            return amp + 1;
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    /**
     * Takes the base drain, applies the optional half-cost reduction, then subtracts the raw
     * result so the reduction is not applied twice. A non-finite or non-positive value at either
     * stage charges nothing.
     */
    private static void applyExtraOutputCostIfPlayer(Entity sourceEntity) {
        if (!(sourceEntity instanceof ServerPlayer player)) {
            return;
        }

        double base = RctUtil.computeBaseRctDrain(player);
        if (!Double.isFinite(base) || base <= 0.0) {
            return;
        }

        double adjusted = RctUtil.applyRctEfficiencyHalfIfEligible(player, base);
        if (!Double.isFinite(adjusted) || adjusted <= 0.0) {
            return;
        }

        RctUtil.subtractRawFromCursePowerChange(player, adjusted);
    }


    private static ListTag getOrCreateBatchSourceList(CompoundTag tag, long tick) {
        long currentTick = tag.m_128454_(NBT_OUTPUT_BATCH_TICK);
        // 9 is the NBT list type and 8 the string element type. The stored list is reused only
        // when its recorded tick matches the current one.
        if (currentTick == tick && tag.m_128425_(NBT_OUTPUT_SOURCES, 9)) {
            return tag.m_128437_(NBT_OUTPUT_SOURCES, 8);
        }

        tag.m_128356_(NBT_OUTPUT_BATCH_TICK, tick);
        return new ListTag();
    }

    private static boolean containsString(ListTag list, String value) {
        if (list == null || value == null) {
            return false;
        }

        for (Tag entry : list) {
            if (entry instanceof StringTag stringTag && value.equals(stringTag.m_7916_())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects UUIDs in insertion order without duplicates and skips entries that are not strings
     * or fail UUID parsing. It then removes both keys whether or not a batch existed.
     */
    private static BatchData consumeBatchSources(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();


        boolean hasBatch = tag.m_128425_(NBT_OUTPUT_SOURCES, 9);
        Set<UUID> ids = new LinkedHashSet<>();


        if (hasBatch) {
            ListTag list = tag.m_128437_(NBT_OUTPUT_SOURCES, 8);

            for (Tag entry : list) {
                if (entry instanceof StringTag stringTag) {
                    try {
                        ids.add(UUID.fromString(stringTag.m_7916_()));
                    } catch (IllegalArgumentException ignored) {

                    }
                }
            }
        }


        tag.m_128473_(NBT_OUTPUT_SOURCES);
        tag.m_128473_(NBT_OUTPUT_BATCH_TICK);

        return new BatchData(hasBatch, ids);
    }

    /**
     * Returns null on a non-server level, or when the UUID does not resolve there to a living
     * entity that passes m_6084_.
     */
    private static LivingEntity resolveSource(LivingEntity target, UUID sourceId) {
        if (target == null || sourceId == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return null;
        }

        Entity entity = level.m_8791_(sourceId);
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            return living;
        }

        return null;
    }

    private static final class BatchData {
        private final boolean hasBatch;
        private final Set<UUID> sourceIds;

        private BatchData(boolean hasBatch, Set<UUID> sourceIds) {
            this.hasBatch = hasBatch;
            this.sourceIds = sourceIds;
        }
    }

    /**
     * Keeps "no batch this tick" distinct from a batch whose sources all dropped out and summed to
     * 0.0.
     */
    public static final class OutputAggregationResult {
        private final boolean hasBatch;
        private final double totalAmount;

        private OutputAggregationResult(boolean hasBatch, double totalAmount) {
            this.hasBatch = hasBatch;
            this.totalAmount = totalAmount;
        }

        public boolean hasBatch() {
            return hasBatch;
        }

        public double totalAmount() {
            return totalAmount;
        }
    }
}
