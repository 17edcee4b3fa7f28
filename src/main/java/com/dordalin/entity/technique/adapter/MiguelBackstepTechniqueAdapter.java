/*
 * Performs the Miguel backstep for a server-side player as soon as the technique starts, with no
 * selection check, and reports true. Any other entity gets false. It reports the same skill id,
 * 30, as the smooth prayer adapter.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.MiguelBackstepTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class MiguelBackstepTechniqueAdapter implements Technique {
    @Override public int getSkillId() { return 30; }
    @Override public String getId() { return "jja:miguel_backstep"; }

    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            MiguelBackstepTechniqueService.performBackstep(sp);
            return true;
        }
        return false;
    }
}
