/*
 * Passes each tick for a server-side player to MiguelSmoothPrayerService.handle and returns its
 * result; other entities get false. Skill id 30 is also reported by the backstep adapter, which
 * acts in onStart rather than onTick.
 */
package com.dordalin.entity.technique.adapter;

import com.dordalin.entity.technique.MiguelSmoothPrayerService;
import com.dordalin.entity.technique.ProcedureContext;
import com.dordalin.entity.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class MiguelSmoothPrayerTechniqueAdapter implements Technique {
    @Override public int getSkillId() { return 30; }
    @Override public String getId() { return "jja:miguel_smooth_prayer"; }

    @Override
    public boolean onTick(ProcedureContext ctx, int skill) {
        if (ctx.entity instanceof ServerPlayer sp) {
            return MiguelSmoothPrayerService.handle(sp);
        }
        return false;
    }
}
