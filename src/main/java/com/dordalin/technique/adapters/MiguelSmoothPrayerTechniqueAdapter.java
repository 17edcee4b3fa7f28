/*
 * Binds a tick-driven technique to MiguelSmoothPrayerService: each tick, a server-player caster is
 * handed to the service, whose answer becomes the tick's result.
 */
package com.dordalin.technique.adapters;

import com.dordalin.logic.technique.MiguelSmoothPrayerService;
import com.dordalin.technique.ProcedureContext;
import com.dordalin.technique.Technique;

import net.minecraft.server.level.ServerPlayer;

public class MiguelSmoothPrayerTechniqueAdapter implements Technique {
    @Override
    public int getSkillId() {
        return 30;
    }

        @Override
    public String getId() {
        return "jja:miguel_smooth_prayer";
    }

        @Override
    public boolean onTick(ProcedureContext ctx, int skill) {
        var attacker = ctx.entity;
        // A non-player entity yields false without the service being called.
        return attacker instanceof ServerPlayer sp && MiguelSmoothPrayerService.handle(sp);
    }
}
