/*
 * Gives a Yorozu bullet when a server player starts this technique, but only if the player's
 * selected curse technique matches it by number or by name.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.YorozuBulletTechniqueService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public class YorozuBulletTechniqueAdapter implements Technique {

    @Override
    public int getSkillId() {
        return 39;
    }

    @Override
    public String getId() {
        return "jja:yorozu_bullet";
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
            // runs against default values.
            var cap = sp.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            double id = cap.PlayerSelectCurseTechnique;
            // A selection of exactly 10.0 or this exact name string passes the gate.
            boolean ok = (Double.compare(id, 10.0) == 0) ||
                    "dordalin.technique.yorozu_bullet".equals(cap.PlayerSelectCurseTechniqueName);
            if (!ok)
                return false;
            // Success follows the service's own boolean.
            return YorozuBulletTechniqueService.tryGrantBullet(sp);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
