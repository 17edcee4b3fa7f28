/*
 * Runs before the active-tick procedure, for players only. It acts when the player passes
 * m_6047_(), the current technique read from the player-variables capability is exactly 1.0, and
 * the entity's "skill" is exactly 1306. In that case it rewrites skill to 106, runs
 * CleaveProcedure in place of the original, and cancels the original execute. In every other case,
 * including an exception while reading state, the original procedure runs unchanged.
 */
package com.dordalin.mixin.technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CleaveProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActivetick2Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActivetick2Procedure.class, remap = false)
public class CursedTechniqueOnPotionActivetick2ProcedureMixin {

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void jja$preventNanamiCollapseForSukunaCrouch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;

        // ✅ 只在「蹲下時」處理
        if (!player.m_6047_()) return;

        try {
            // If the capability is absent, orElse yields null and the hook returns, leaving the
            // original procedure untouched.
            var capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            var vars = capOpt.orElse(null);
            if (vars == null) return;

            // ✅ 用「當前技能」判斷是否宿儺（不是就直接不處理）
            double ct = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            // Double.compare demands an exact match, so a value such as 1.0000001 is not treated
            // as this technique.
            if (Double.compare(ct, 1.0) != 0) return;

            double skill = entity.getPersistentData().m_128459_("skill");

            // ✅ 只攔截 skill 為 1306 的情況
            if (Double.compare(skill, 1306.0) == 0) {
                // ✅ 改成 skill 106 並執行 CleaveProcedure
                try {
                    // The skill is written before CleaveProcedure runs so that the procedure sees
                    // 106, and the value stays 106 afterwards.
                    entity.getPersistentData().m_128347_("skill", 106.0);
                    CleaveProcedure.execute(world, entity);
                } catch (Throwable ignored) {
                }
                // The cancel happens even if CleaveProcedure threw, so the 1306 path never runs
                // once these conditions hold.
                ci.cancel(); // ✅ 不要跑原本 1306
            }
        } catch (Throwable ignored) {
            // 任何錯誤都不阻斷原版
        }
    }
}
