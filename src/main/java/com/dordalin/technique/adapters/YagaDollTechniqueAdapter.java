/*
 * Triggers the Yaga doll technique on start for any server player, with no check of the selected
 * technique, and reports success once the service returns.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.YagaDollTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class YagaDollTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 33;
    }

        @Override
    public String getId() {
        return "jja:yaga_doll";
    }

        @Override
    public boolean onStart(ProcedureContext ctx) {
        var attacker = ctx.entity;
        if (!(attacker instanceof ServerPlayer sp))
            return false;
        // There is no try block, so an exception from the service propagates to the caller.
        YagaDollTechniqueService.trigger(sp);
        return true;
    }
}
