/*
 * Collects nearby things for a Mahito player when a server player starts this technique, but only
 * if the player's selected curse technique matches by number or by name.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.MahitoCollectionTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public class MahitoCollectionTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 15;
    }

        @Override
    public String getId() {
        return "jja:mahito_collection";
    }

        @Override
    public boolean onStart(ProcedureContext ctx) {
        var attacker = ctx.entity;
        if (!(attacker instanceof ServerPlayer sp))
            return false;
        // Any exception from the capability lookup or the collection is swallowed and reported as
        // a failed start.
        try {
            // With no capability, a fresh default PlayerVariables is used, so the selection check
            // runs against default values.
            var cap = sp
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            double id = cap.PlayerSelectCurseTechnique;
            // A selection of exactly 11.0 or the mahito_repair name string passes the gate.
            boolean ok = (Double.compare(id, 11.0) == 0) ||
                    "dordalin.technique.mahito_repair".equals(cap.PlayerSelectCurseTechniqueName);
            if (!ok)
                return false;
            // collectNearby's result is not used, so returning normally counts as success.
            MahitoCollectionTechniqueService.collectNearby(sp);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
