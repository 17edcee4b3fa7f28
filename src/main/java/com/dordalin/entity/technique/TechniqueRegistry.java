/*
 * Keeps one Technique per skill id in a concurrent static map. A null technique is ignored, and
 * registering a second technique with the same id replaces the first.
 */
package com.dordalin.entity.technique;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class TechniqueRegistry {
    private static final Map<Integer, Technique> REG = new ConcurrentHashMap<>();
    public static void register(Technique t) {
        if (t == null) return;
        REG.put(t.getSkillId(), t);
    }
    public static Optional<Technique> ofSkill(int skill) {
        Technique t = REG.get(skill);
        if (t != null) return Optional.of(t);
        // Ids of 100 and up fall back to their hundreds part: 1203 misses, then 12 is tried.
        // contains does no such fallback.
        if (skill >= 100) {
            int base = skill / 100;
            t = REG.get(base);
            if (t != null) return Optional.of(t);
        }
        return Optional.empty();
    }
    public static boolean contains(int skill) { return REG.containsKey(skill); }

    private TechniqueRegistry() {}
}
