/*
 * Starts the gojo teleport charge when a server-side player begins the technique. The player's
 * variables capability is read, and a fresh default is used when it is absent. The charge starts
 * only if the selected technique number is exactly 12 or the selected name is
 * jja.ct.gojo_teleport, and the service's result is returned.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.GojoTeleportTechniqueService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Adapter for Gojo's teleport ability
 */
public class GojoTeleportTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 2; }

    @Override
    public String getId() { return "jja:gojo_teleport"; }

    @Override
    public boolean onStart(ProcedureContext ctx) {
        LivingEntity e = ctx.entity;
        if (e instanceof ServerPlayer sp) {
            // Any throwable from reading the capability or from starting the charge is swallowed
            // and reported as false.
            try {
                JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                double select = vars.PlayerSelectCurseTechnique;
                if (Double.compare(select, 12.0) == 0 || "jja.ct.gojo_teleport".equals(vars.PlayerSelectCurseTechniqueName)) {
                    return GojoTeleportTechniqueService.startCharge(sp);
                }
            } catch (Throwable ignored) {}
            return false;
        }
        return false;
    }
}
