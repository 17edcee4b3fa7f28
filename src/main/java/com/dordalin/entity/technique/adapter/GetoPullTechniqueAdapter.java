/*
 * Exposes the geto pull technique under skill id 18. On each tick, a server-side player is passed
 * to GetoPullTechniqueService.handle and its boolean result is returned. Any other entity yields
 * false.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.GetoPullTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class GetoPullTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 18; }

    @Override
    public String getId() { return "jja:geto_pull"; }

    @Override
    public boolean onTick(ProcedureContext ctx, int skill) {
        if (ctx.entity instanceof ServerPlayer sp) {
            boolean allowed = GetoPullTechniqueService.handle(sp);
            return allowed;
        }
        return false;
    }
}
