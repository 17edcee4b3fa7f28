/*
 * Persists one curtain's state per level as SavedData. It stores identity, caster, center, radius,
 * a current Y, activity flags, a break counter with an inversion flag, and deferred-fill positions
 * mapped to tick counters. get fetches the instance from the server level's storage under
 * DATA_NAME, using load for existing data and the no-argument constructor otherwise; m_7176_
 * writes the same keys load reads. Every mutator calls m_77762_; the map mutators and
 * setDeferredFillCounter call it only when the map actually changes, and clear resets everything
 * at once.
 */
package com.dordalin.world.curtain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public class CurtainSavedData extends SavedData {
    private static final String DATA_NAME = "dordalin_curtain";

    private UUID curtainId;
    private UUID casterUuid;
    private BlockPos centerPos;
    private double radius;
    private int currentY;
    private boolean active;
    private boolean curtainEffectActivated;
    private int breakCounter;
    private boolean breakInverted;
    /**
     * Keys are BlockPos values packed to longs by m_121878_ in trackDeferredFillPos; values are
     * tick counts kept at zero or above.
     */
    private final Map<Long, Integer> deferredFillCounters = new HashMap<>();

    public static CurtainSavedData get(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.m_8895_().m_164861_(CurtainSavedData::load, CurtainSavedData::new, DATA_NAME);
        }
        // A non-server level gets a fresh, unstored instance on every call, so changes made to it
        // are not kept.
        return new CurtainSavedData();
    }

    public static CurtainSavedData load(CompoundTag tag) {
        CurtainSavedData data = new CurtainSavedData();
        if (tag.m_128403_("CurtainID")) {
            data.curtainId = tag.m_128342_("CurtainID");
        }
        if (tag.m_128403_("CasterUUID")) {
            data.casterUuid = tag.m_128342_("CasterUUID");
        }
        // The center is restored only when CenterX is present. The numeric and boolean fields
        // below are read unconditionally, so a key missing from the tag leaves that field at zero
        // or false.
        if (tag.m_128441_("CenterX")) {
            data.centerPos = new BlockPos(tag.m_128451_("CenterX"), tag.m_128451_("CenterY"), tag.m_128451_("CenterZ"));
        }
        data.radius = tag.m_128459_("Radius");
        data.currentY = tag.m_128451_("CurrentY");
        data.active = tag.m_128471_("Active");
        data.curtainEffectActivated = tag.m_128471_("CurtainEffectActivated");
        data.breakCounter = tag.m_128451_("BreakCounter");
        data.breakInverted = tag.m_128471_("BreakInverted");

        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_("DeferredFill", 9)) {
            ListTag deferredList = tag.m_128437_("DeferredFill", 10);
            for (int i = 0; i < deferredList.size(); i++) {
                CompoundTag entry = deferredList.m_128728_(i);
                if (entry.m_128441_("Pos")) {
                    long pos = entry.m_128454_("Pos");
                    // Negative tick values are clamped to 0, and if a position appears twice, the
                    // later entry wins.
                    int ticks = Math.max(0, entry.m_128451_("Ticks"));
                    data.deferredFillCounters.put(pos, ticks);
                }
            }
        }

        return data;
    }

    @Override
    public @Nonnull CompoundTag m_7176_(@Nonnull CompoundTag tag) {
        if (curtainId != null) tag.m_128362_("CurtainID", curtainId);
        if (casterUuid != null) tag.m_128362_("CasterUUID", casterUuid);
        if (centerPos != null) {
            tag.m_128405_("CenterX", centerPos.m_123341_());
            tag.m_128405_("CenterY", centerPos.m_123342_());
            tag.m_128405_("CenterZ", centerPos.m_123343_());
        }
        tag.m_128347_("Radius", radius);
        tag.m_128405_("CurrentY", currentY);
        tag.m_128379_("Active", active);
        tag.m_128379_("CurtainEffectActivated", curtainEffectActivated);
        tag.m_128405_("BreakCounter", breakCounter);
        tag.m_128379_("BreakInverted", breakInverted);

        // The list is written even when empty, so load always finds DeferredFill after a save.
        ListTag deferredList = new ListTag();
        for (Map.Entry<Long, Integer> entry : deferredFillCounters.entrySet()) {
            CompoundTag deferred = new CompoundTag();
            deferred.m_128356_("Pos", entry.getKey());
            deferred.m_128405_("Ticks", Math.max(0, entry.getValue()));
            deferredList.add(deferred);
        }
        tag.m_128365_("DeferredFill", deferredList);

        return tag;
    }

    @Nullable
    public UUID getCurtainId() {
        return curtainId;
    }

    public void setCurtainId(UUID id) {
        this.curtainId = id;
        this.m_77762_();
    }

    @Nullable
    public UUID getCasterUuid() {
        return casterUuid;
    }

    public void setCasterUuid(UUID uuid) {
        this.casterUuid = uuid;
        this.m_77762_();
    }

    @Nullable
    public BlockPos getCenterPos() {
        return centerPos;
    }

    public void setCenterPos(BlockPos pos) {
        this.centerPos = pos;
        this.m_77762_();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double r) {
        this.radius = r;
        this.m_77762_();
    }

    public int getCurrentY() {
        return currentY;
    }

    public void setCurrentY(int y) {
        this.currentY = y;
        this.m_77762_();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean a) {
        this.active = a;
        this.m_77762_();
    }

    public boolean isCurtainEffectActivated() {
        return this.curtainEffectActivated;
    }

    public void setCurtainEffectActivated(boolean activated) {
        this.curtainEffectActivated = activated;
        this.m_77762_();
    }

    public int getBreakCounter() {
        return this.breakCounter;
    }

    public void incrementBreakCounter() {
        this.breakCounter++;
        this.m_77762_();
    }

    public void resetBreakCounter() {
        this.breakCounter = 0;
        this.m_77762_();
    }

    public boolean isBreakInverted() {
        return this.breakInverted;
    }

    public void setBreakInverted(boolean inverted) {
        this.breakInverted = inverted;
        this.m_77762_();
    }

    public void trackDeferredFillPos(BlockPos pos) {
        if (pos == null) return;
        long k = pos.m_121878_();
        // A new position starts at 0 and marks the data changed; an already tracked position keeps
        // its current counter.
        if (deferredFillCounters.putIfAbsent(k, 0) == null) {
            this.m_77762_();
        }
    }

    /**
     * Returns a copy, so removing positions while iterating the result does not disturb the map.
     */
    public Set<Long> getDeferredFillPositions() {
        return new HashSet<>(deferredFillCounters.keySet());
    }

    /**
     * An untracked position reads as 0, the same value as a freshly tracked one.
     */
    public int getDeferredFillCounter(long posLong) {
        return deferredFillCounters.getOrDefault(posLong, 0);
    }

    /**
     * Only tracked positions are updated. For example, setting -5 stores 0, and setting a tracked
     * position to its current value does not call m_77762_.
     */
    public void setDeferredFillCounter(long posLong, int ticks) {
        Integer current = deferredFillCounters.get(posLong);
        if (current == null) return;
        int normalized = Math.max(0, ticks);
        if (current != normalized) {
            deferredFillCounters.put(posLong, normalized);
            this.m_77762_();
        }
    }

    public void resetDeferredFillCounter(long posLong) {
        // Has no effect on an untracked position, since setDeferredFillCounter ignores it.
        setDeferredFillCounter(posLong, 0);
    }

    public void removeDeferredFillPos(long posLong) {
        if (deferredFillCounters.remove(posLong) != null) {
            this.m_77762_();
        }
    }

    /**
     * Resets every field and empties the deferred-fill map in one step, calling m_77762_ once at
     * the end.
     */
    public void clear() {
        this.curtainId = null;
        this.casterUuid = null;
        this.centerPos = null;
        this.radius = 0;
        this.currentY = 0;
        this.active = false;
        this.curtainEffectActivated = false;
        this.breakCounter = 0;
        this.breakInverted = false;
        this.deferredFillCounters.clear();
        this.m_77762_();
    }
}
