// Stand-in for Minecraft's CriterionProgress: whether (and when) one criterion was obtained.
package net.minecraft.advancements;

import java.util.Date;

public class CriterionProgress {
    private Date obtained;

    /** isDone */
    public boolean m_8516_() {
        return obtained != null;
    }

    /** grant */
    public void m_8518_() {
        obtained = new Date();
    }

    /** revoke */
    public void m_8520_() {
        obtained = null;
    }
}
