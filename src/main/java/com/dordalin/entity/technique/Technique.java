/*
 * Contract for a technique keyed by an int skill id; by default start and tick return false, end
 * does nothing and use is allowed.
 */
package com.dordalin.entity.technique;

public interface Technique {
    int getSkillId();
    String getId();

    default boolean onStart(ProcedureContext ctx) {
        return false;
    }

    default boolean onTick(ProcedureContext ctx, int skill) {
        return false;
    }

    default void onEnd(ProcedureContext ctx) {}
    default boolean canUse(ProcedureContext ctx) {
        return true;
    }
}
