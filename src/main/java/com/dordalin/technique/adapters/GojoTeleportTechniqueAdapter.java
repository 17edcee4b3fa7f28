/*
 * Starts the Gojo teleport charge when a server player begins this technique, but only if the
 * player's selected curse technique matches it by number or by name.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.GojoTeleportTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public class GojoTeleportTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 2;
    }

        @Override
    public String getId() {
        return "jja:gojo_teleport";
    }

        @Override
    public boolean onStart(ProcedureContext ctx) {
        var attacker = ctx.entity;
        if (!(attacker instanceof ServerPlayer sp))
            return false;
        // Any exception from the capability lookup or the service is swallowed and reported as a
        // failed start.
        try {
            // With no capability, a fresh default PlayerVariables is used, so the selection check
            // runs against default values instead of throwing.
            var cap = sp
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            double id = cap.PlayerSelectCurseTechnique;
            // A selection of exactly 12.0 or this exact name string passes the gate.
            boolean ok = (Double.compare(id, 12.0) == 0) ||
                    "dordalin.technique.gojo_teleport".equals(cap.PlayerSelectCurseTechniqueName);
            if (!ok)
                return false;
            // The service's own boolean decides whether the start succeeded.
            return GojoTeleportTechniqueService.startCharge(sp);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
