/*
 * After either Dhruv skill procedure adds an entity to a server level, this gives the summoning
 * server player a chance at the selective sure-hit advancement. The chance applies only when one
 * of the player's two technique slots rounds to 37 and neither rounds to 5. The roll and the award
 * itself are left to PlayerDomainService.
 */
package com.dordalin.mixin.entity.shikigami;

import com.dordalin.world.domain.PlayerDomainService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SkillDhruv1Procedure;
import net.mcreator.jujutsucraft.procedures.SkillDhruv2Procedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = { SkillDhruv1Procedure.class, SkillDhruv2Procedure.class }, remap = false)
public class SkillDhruvSummonProcedureMixin {
   private static final double jjaddon$DHRUV_LAKDAWALLA_ID = 37.0;
   private static final double jjaddon$OKKOTSU_ID = 5.0;
   // A chance of 1.0E-4, or one in ten thousand, per qualifying spawn.
   private static final double jjaddon$SURE_HIT_ADVANCEMENT_CHANCE = 1.0E-4;

   // Runs after each add-entity call in execute, so a procedure that spawns several entities rolls
   // once per spawn.
   @Inject(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z", shift = At.Shift.AFTER), remap = false)
   private static void jja$tryAwardSelectiveSureHitAdvancement(LevelAccessor world, Entity entity, CallbackInfo ci) {
      // Non-server worlds are skipped before any player data is read.
      if (!(world instanceof ServerLevel)) {
         return;
      }

      if (!(entity instanceof ServerPlayer player)) {
         return;
      }
      if (!jjaddon$isDhruvPlayerWithoutOkkotsu(player)) {
         return;
      }

      PlayerDomainService.tryAwardSelectiveSureHitAdvancementByChance(player, jjaddon$SURE_HIT_ADVANCEMENT_CHANCE);
   }

   private static boolean jjaddon$isDhruvPlayerWithoutOkkotsu(ServerPlayer player) {
      return SkillDhruvSummonProcedureMixin.SkillDhruvSummonProcedureHookService.isDhruvPlayerWithoutOkkotsu(player);
   }

   private static boolean jjaddon$isTechnique(double value, double id) {
      return SkillDhruvSummonProcedureMixin.SkillDhruvSummonProcedureHookService.isTechnique(value, id);
   }

   private static final class SkillDhruvSummonProcedureHookService {
      public static boolean isDhruvPlayerWithoutOkkotsu(ServerPlayer player) {
         // Without the capability, a freshly built PlayerVariables is read instead, so a missing
         // capability yields no exception.
         JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());

         // A match in either the first or the second technique slot counts.
         boolean hasDhruv = isTechnique(vars.PlayerCurseTechnique, SkillDhruvSummonProcedureMixin.jjaddon$DHRUV_LAKDAWALLA_ID)
            || isTechnique(vars.PlayerCurseTechnique2, SkillDhruvSummonProcedureMixin.jjaddon$DHRUV_LAKDAWALLA_ID);
         boolean hasOkkotsu = isTechnique(vars.PlayerCurseTechnique, SkillDhruvSummonProcedureMixin.jjaddon$OKKOTSU_ID)
            || isTechnique(vars.PlayerCurseTechnique2, SkillDhruvSummonProcedureMixin.jjaddon$OKKOTSU_ID);

         return hasDhruv && !hasOkkotsu;
      }

      public static boolean isTechnique(double value, double id) {
         // Both sides are rounded before comparing: 36.6 rounds to 37 and matches, while 37.5
         // rounds to 38 and does not.
         return Math.round(value) == Math.round(id);
      }
   }
}
