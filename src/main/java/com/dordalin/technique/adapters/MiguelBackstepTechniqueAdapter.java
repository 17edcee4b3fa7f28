/*
 * Performs the Miguel backstep on start for any server player, with no check of the selected
 * technique, and always reports success once the service returns.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.MiguelBackstepTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class MiguelBackstepTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 30;
    }

        @Override
    public String getId() {
        return "jja:miguel_backstep";
    }

        @Override
    public boolean onStart(ProcedureContext ctx) {
        var attacker = ctx.entity;
        if (!(attacker instanceof ServerPlayer sp))
            return false;
        // Non-players are rejected above; an exception here propagates to the caller, since there
        // is no try block.
        MiguelBackstepTechniqueService.performBackstep(sp);
        return true;
    }
}
