/*
 * Fires YagaDollTechniqueService.trigger for a server-side player at technique start and reports
 * true. There is no selection check, and any other entity returns false.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;
import com.dordalin.entity.technique.YagaDollTechniqueService;

import net.minecraft.server.level.ServerPlayer;

public class YagaDollTechniqueAdapter implements Technique {
    @Override public int getSkillId() { return 33; }
    @Override public String getId() { return "jja:yaga_doll"; }

    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            YagaDollTechniqueService.trigger(sp);
            return true;
        }
        return false;
    }
}
