// Stand-in for Minecraft's AdvancementProgress: per-criterion completion of one advancement for one player.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    /** update(requirements): keeps the progress of criteria that still exist, adds the new ones. */
    public void m_8198_(String[][] requirements) {
        this.requirements = requirements;
        Map<String, CriterionProgress> old = new LinkedHashMap<>(criteria);
        criteria.clear();
        for (String[] group : requirements) {
            for (String name : group) criteria.put(name, old.getOrDefault(name, new CriterionProgress()));
        }
    }

    /** isDone: every requirement group has a done criterion (and there is at least one group). */
    public boolean m_8193_() {
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String name : group) {
                CriterionProgress p = criteria.get(name);
                if (p != null && p.m_8516_()) {
                    any = true;
                    break;
                }
            }
            if (!any) return false;
        }
        return true;
    }

    /** grantProgress: true when the criterion exists and was not done yet. */
    public boolean m_8196_(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || p.m_8516_()) return false;
        p.m_8518_();
        return true;
    }

    /** revokeProgress: true when the criterion exists and was done. */
    public boolean m_8209_(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || !p.m_8516_()) return false;
        p.m_8520_();
        return true;
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, p) -> {
            if (!p.m_8516_()) out.add(name);
        });
        return out;
    }

    /** getCompletedCriteria */
    public Iterable<String> m_8220_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, p) -> {
            if (p.m_8516_()) out.add(name);
        });
        return out;
    }
}
