/*
 * Grants Nobara's nails to a server-side player once, when the technique starts. The player's
 * selection must be number 5 or the name jja.ct.nobara_nail_refill. Once that check passes, true
 * is returned without checking the outcome of grantNails.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.NobaraNailRefillTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public class NobaraNailRefillTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 34; }


    @Override
    public String getId() { return "jja:nobara_nail_refill"; }


    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            try {

                JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
                ).orElse(new JujutsucraftModVariables.PlayerVariables());


                double select = vars.PlayerSelectCurseTechnique;

                // Double.compare only returns 0 for exactly 5.0, so a slightly different stored
                // number can pass only through the name.
                if (Double.compare(select, 5.0) == 0 || "jja.ct.nobara_nail_refill".equals(vars.PlayerSelectCurseTechniqueName)) {
                    NobaraNailRefillTechniqueService.grantNails(sp);
                    return true;
                }

            } catch (Throwable ignored) {
            }
            // Covers both a failed selection check and any throwable swallowed above.
            return false;
        }
        return false;
    }
}
