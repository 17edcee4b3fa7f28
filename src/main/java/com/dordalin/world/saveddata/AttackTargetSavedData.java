/*
 * Keeps a persistent map from each caster UUID to the UUIDs that caster marked as targets, saved
 * with the overworld. get fetches or creates the single instance, and load rebuilds the map from
 * the list that the save method writes. set is the only mutator, and it marks the data dirty
 * whenever it changes something so the next save writes it. Reads go through getTargetsOf and
 * isTargetedBy, and neither hands out a stored set itself.
 */
package com.dordalin.world.saveddata;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Stores, per caster, the set of target UUIDs the caster has marked as attack targets.
 */
public class AttackTargetSavedData extends SavedData {

    private static final String DATA_NAME = "dordalin_attack_target";
    private static final String MAP_KEY = "caster_targets";

    /**
     * After set returns, no caster maps to an empty set. load can still store an empty set for a
     * caster whose targets list holds no valid UUID.
     */
    private final Map<UUID, Set<UUID>> casterToTargets = new HashMap<>();

    public static AttackTargetSavedData get(ServerLevel level) {
        // Always the overworld's storage, so callers holding another dimension's level read the
        // same lists.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                AttackTargetSavedData::load,
                AttackTargetSavedData::new,
                DATA_NAME);
    }

    /**
     * get uses this as its loader. A null tag yields empty data instead of an error.
     */
    public static AttackTargetSavedData load(CompoundTag tag) {
        AttackTargetSavedData data = new AttackTargetSavedData();
        if (tag == null)
            return data;

        // 9 = list tag, 10 = compound tag, 8 = string tag
        if (tag.m_128425_(MAP_KEY, 9)) {
            ListTag casterList = tag.m_128437_(MAP_KEY, 10);
            for (int i = 0; i < casterList.size(); i++) {
                CompoundTag casterTag = casterList.m_128728_(i);
                // A caster entry without a Caster UUID is skipped whole, along with its targets.
                if (!casterTag.m_128403_("Caster"))
                    continue;
                UUID casterUuid = casterTag.m_128342_("Caster");
                ListTag targetsList = casterTag.m_128437_("Targets", 8);
                Set<UUID> targets = new HashSet<>();
                for (int j = 0; j < targetsList.size(); j++) {
                    try {
                        // A target string that is not a valid UUID is dropped on its own, and the
                        // caster's other targets still load.
                        targets.add(UUID.fromString(targetsList.m_128778_(j)));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                data.casterToTargets.put(casterUuid, targets);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag casterList = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : casterToTargets.entrySet()) {
            CompoundTag casterTag = new CompoundTag();
            // The caster is written under the Caster key that load checks, and each target is
            // written as the plain string form of its UUID.
            casterTag.m_128362_("Caster", entry.getKey());
            ListTag targetsList = new ListTag();
            for (UUID targetUuid : entry.getValue()) {
                targetsList.add(StringTag.m_129297_(targetUuid.toString()));
            }
            casterTag.m_128365_("Targets", targetsList);
            casterList.add(casterTag);
        }
        tag.m_128365_(MAP_KEY, casterList);
        return tag;
    }

    /**
     * @return an unmodifiable copy of the caster's targets; empty when the caster has none.
     */
    public Set<UUID> getTargetsOf(UUID caster) {
        Set<UUID> targets = caster == null ? null : casterToTargets.get(caster);
        // The set is copied before it is wrapped, so later changes made through set do not show in
        // a set a caller already holds.
        return targets == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(targets));
    }

    public boolean isTargetedBy(UUID caster, UUID target) {
        if (caster == null || target == null)
            return false;
        Set<UUID> targets = casterToTargets.get(caster);
        return targets != null && targets.contains(target);
    }

    /**
     * @return true if state changed.
     */
    public boolean set(UUID caster, UUID target, boolean targeted) {
        if (caster == null || target == null)
            return false;

        // computeIfAbsent creates a set even for a removal. For example, set(a, b, false) for a
        // caster with no targets creates an empty set and remove returns false. The empty set is
        // then dropped, so the call returns false and nothing changes.
        Set<UUID> targets = casterToTargets.computeIfAbsent(caster, ignored -> new HashSet<>());
        boolean changed = targeted ? targets.add(target) : targets.remove(target);
        // A caster left with no targets is dropped, so saves carry no empty lists.
        if (targets.isEmpty()) {
            casterToTargets.remove(caster);
        }
        if (changed) {
            // The data is marked dirty only on a real change, so repeating an identical call
            // triggers no extra save.
            this.m_77762_();
        }
        return changed;
    }
}
