/*
 * Tries to grant a Yorozu bullet when the technique starts for a server-side player whose selected
 * technique is number 10 or named jja.ct.yorozu_bullet. Unlike the nail, recall and collection
 * adapters, the service's own boolean decides the result, so a passed check can still report
 * false.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;
import com.dordalin.entity.technique.YorozuBulletTechniqueService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public class YorozuBulletTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() { return 39; }


    @Override
    public String getId() { return "jja:yorozu_bullet"; }


    @Override
    public boolean onStart(ProcedureContext ctx) {
        if (ctx.entity instanceof ServerPlayer sp) {
            try {

                JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
                ).orElse(new JujutsucraftModVariables.PlayerVariables());

                double select = vars.PlayerSelectCurseTechnique;

                // Double.compare returns 0 only for an exact match, so a stored 10.0000001 fails
                // the number test and only the name can pass.
                if (Double.compare(select, 10.0) == 0 ||
                        "jja.ct.yorozu_bullet".equals(vars.PlayerSelectCurseTechniqueName)) {
                    return YorozuBulletTechniqueService.tryGrantBullet(sp);
                }
            } catch (Throwable ignored) {}
            return false;
        }
        return false;
    }
}
