/*
 * Keeps, for each caster UUID, a set of target UUIDs flagged as opted out, and round-trips that
 * map through an NBT compound. load rebuilds the map from a list of per-caster compounds, and
 * m_7176_ writes the same shape back. get obtains the instance for a ServerLevel through
 * level.m_8895_().m_164861_, supplying load, the no-argument constructor and DATA_NAME. isOptedOut
 * only reads the map, while set edits it.
 */
package com.dordalin.world.saveddata;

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
 * Stores, per caster, the set of target UUIDs the caster has opted out of.
 */
public class AttackTargetOptOutSavedData extends SavedData {

    private static final String DATA_NAME = "dordalin_attack_target_optout";
    private static final String MAP_KEY = "caster_targets";

    /**
     * An absent caster means no opt-outs. When a change leaves a caster's set empty, set drops
     * that caster, though load can still insert empty sets.
     */
    private final Map<UUID, Set<UUID>> casterToTargets = new HashMap<>();

    public static AttackTargetOptOutSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                AttackTargetOptOutSavedData::load,
                AttackTargetOptOutSavedData::new,
                DATA_NAME);
    }

    public static AttackTargetOptOutSavedData load(CompoundTag tag) {
        AttackTargetOptOutSavedData data = new AttackTargetOptOutSavedData();
        // A null tag yields an empty instance rather than failing.
        if (tag == null)
            return data;

        // 9 = list tag, 10 = compound tag, 8 = string tag
        if (tag.m_128425_(MAP_KEY, 9)) {
            ListTag casterList = tag.m_128437_(MAP_KEY, 10);
            for (int i = 0; i < casterList.size(); i++) {
                CompoundTag casterTag = casterList.m_128728_(i);
                // Entries lacking a "Caster" key are skipped whole. If two entries share a caster,
                // the later one replaces the earlier.
                if (!casterTag.m_128403_("Caster"))
                    continue;
                UUID casterUuid = casterTag.m_128342_("Caster");
                ListTag targetsList = casterTag.m_128437_("Targets", 8);
                Set<UUID> targets = new HashSet<>();
                for (int j = 0; j < targetsList.size(); j++) {
                    // Targets are stored as UUID strings. A malformed string is dropped on its
                    // own, keeping the rest of that caster's targets.
                    try {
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
        // Each caster becomes one compound holding "Caster" and a "Targets" list of UUID strings,
        // the shape load reads back.
        ListTag casterList = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : casterToTargets.entrySet()) {
            CompoundTag casterTag = new CompoundTag();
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

    public boolean isOptedOut(UUID caster, UUID target) {
        // Null ids are treated as not opted out.
        if (caster == null || target == null)
            return false;
        Set<UUID> targets = casterToTargets.get(caster);
        return targets != null && targets.contains(target);
    }

    /**
     * @return true if state changed.
     */
    public boolean set(UUID caster, UUID target, boolean optedOut) {
        if (caster == null || target == null)
            return false;

        // Example: set(c, t, true) on an empty map creates {t} and returns true. Repeating it
        // returns false because add finds t already present. set(c, t, false) then removes t,
        // empties the set and drops c from the map.
        Set<UUID> targets = casterToTargets.computeIfAbsent(caster, ignored -> new HashSet<>());
        boolean changed;
        if (optedOut) {
            changed = targets.add(target);
        } else {
            changed = targets.remove(target);
        }

        // Only an actual add or removal reaches m_77762_, so repeated identical calls change
        // nothing further.
        if (changed) {
            if (targets.isEmpty()) {
                casterToTargets.remove(caster);
            }
            this.m_77762_();
        }
        return changed;
    }
}
