/*
 * Recalls a server-side player's Nyoi staffs when the technique starts. This happens only if the
 * player's selected technique is number 11 or is named jja.ct.kashimo_nyoi_recall. The recall
 * itself is not inspected: once that check passes, the method reports true.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.KashimoNyoiRecallTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adapter for Nyoi staff recall ability
 */
public class KashimoNyoiRecallTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 7; }

    @Override
    public String getId() { return "jja:kashimo_nyoi_recall"; }

    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            try {
                // With no capability attached, a default PlayerVariables is used, so the check
                // then depends on that object's default selection values.
                JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                double select = vars.PlayerSelectCurseTechnique;
                if (Double.compare(select, 11.0) == 0 || "jja.ct.kashimo_nyoi_recall".equals(vars.PlayerSelectCurseTechniqueName)) {
                    KashimoNyoiRecallTechniqueService.recallNyoiStaffs(sp);
                    return true;
                }
            } catch (Throwable ignored) {}
            // Reached both when the selection check fails and after a swallowed throwable.
            return false;
        }
        return false;
    }
}
