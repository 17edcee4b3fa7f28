package com.dordalin.mixin.entity.technique;

import net.mcreator.jujutsucraft.procedures.SkillRantaEyeProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Removes the automatic stop of Ranta Eye for players: the 200.0 limit in
 * {@code execute} becomes {@code Double.MAX_VALUE} when the caster is a
 * player; other callers keep the original limit.
 */
@Mixin(value = SkillRantaEyeProcedure.class, remap = false)
public class SkillRantaEyeProcedureMixin {

    /**
     * Every 200.0 literal in execute is replaced for players, not only the stop check. With
     * require = 0, a missing constant leaves the hook silently unapplied.
     */
    @ModifyConstant(method = "execute",
                    constant = @Constant(doubleValue = 200.0D),
                    remap = false,
                    require = 0)
    private static double
            jja$removeRantaEyeAutoStopAfter200Ticks(double original,
                                                    LevelAccessor world,
                                                    Entity entity) {
        if (entity instanceof Player) {
            return Double.MAX_VALUE;
        }
        return original;
    }
}
