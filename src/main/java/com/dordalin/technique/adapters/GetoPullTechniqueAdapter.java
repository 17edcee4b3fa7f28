/*
 * Binds a tick-driven technique to GetoPullTechniqueService: each tick, a server-player caster is
 * passed to the service, and the service's answer becomes the tick's result.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.GetoPullTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class GetoPullTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 18;
    }

        @Override
    public String getId() {
        return "jja:geto_pull";
    }

        @Override
    public boolean onTick(ProcedureContext ctx, int skill) {
        var attacker = ctx.entity;
        // A non-player entity fails the pattern match and yields false without the service being
        // called.
        return attacker instanceof ServerPlayer sp && GetoPullTechniqueService.handle(sp);
    }
}
