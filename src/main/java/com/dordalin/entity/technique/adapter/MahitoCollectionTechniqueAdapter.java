/*
 * Runs MahitoCollectionTechniqueService.collectNearby for a server-side player when the technique
 * starts. The selection check accepts number 11 or the name jja.ct.mahito_repair. Once it passes,
 * the method returns true without looking at what the collection did.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.MahitoCollectionTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adapter for Mahito's nearby collection ability
 */
public class MahitoCollectionTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 15; }

    @Override
    public String getId() {
        return "jja:mahito_collection";
    }

    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            try {
                JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                double select = vars.PlayerSelectCurseTechnique;
                if (Double.compare(select, 11.0) == 0 || "jja.ct.mahito_repair".equals(vars.PlayerSelectCurseTechniqueName)) {
                    MahitoCollectionTechniqueService.collectNearby(sp);
                    return true;
                }
            } catch (Throwable ignored) {}
            // A throwable during the capability read or during collectNearby also ends here. A
            // failure part-way through the collection is therefore reported as false, not true.
            return false;
        }
        return false;
    }
}
