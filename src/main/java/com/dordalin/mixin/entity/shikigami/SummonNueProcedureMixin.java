package com.dordalin.mixin.entity.shikigami;

import com.dordalin.entity.summon.SummonEnhancementService;
import com.dordalin.system.util.AdvancementCacheService;

import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.procedures.SummonNueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Megumi's Nue (SummonNueProcedure, MCreator) mixin.
 *
 * <p>Goal:
 * - When conjuring Nue without sneaking on the first tick, set an auto-mount marker on the player.
 * - When a Nue with Ambush=true is spawned for a player with the skill_nue advancement and the marker set,
 *   mount the player on it (if not already riding) and clear the marker.</p>
 * - If sneaking: no auto-mount marker is set.
 * - "nue_totality" name matching:
 *   - Choose "nue_totality" only when the clicker is sneaking and either has instabuild abilities
 *     or the skill_nue_titan advancement.
 */
@Mixin(value = SummonNueProcedure.class, remap = false)
public class SummonNueProcedureMixin {

   /**
    * require = 0 means a target that is not found skips this hook instead of failing the mixin.
    */
   @Inject(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
      at = @At("HEAD"),
      remap = false,
      require = 0
   )
   private static void dordalin$markAutoMountOnStart(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (!(entity instanceof ServerPlayer sp)) {
         return;
      }
      if (sp.m_9236_().m_5776_()) {
         return;
      }

      // Only intervene on the very first conjure tick (cnt1 == 0).
      final double cnt1;
      // A failure reading cnt1 skips marking rather than marking on an unknown tick.
      try {
         cnt1 = sp.getPersistentData().m_128459_("cnt1");
      } catch (Throwable ignored) {
         return;
      }
      // The comparison is exact, and Double.compare treats -0.0 as different from 0.0, so a stored
      // -0.0 does not mark.
      if (Double.compare(cnt1, 0.0d) != 0) {
         return;
      }

      // A sneaking summon sets no auto-mount marker and drops one left from an earlier summon.
      if (sp.m_6144_()) {
         try { sp.getPersistentData().m_128473_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS"); } catch (Throwable ignored) { }
         return;
      }

      // Only a positive value matters here: the spawn redirect checks it and removes it, and
      // nothing in this class counts it down.
      try {
         // Marker read when the Nue is spawned.
         sp.getPersistentData().m_128405_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS", 40);
      } catch (Throwable ignored) {
         // best-effort
      }
   }

   /**
    * SummonEnhancementService performs the spawn, and its result is returned unchanged on every
    * path, including when mounting is skipped or fails.
    */
   @Redirect(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
      at = @At(
         value = "INVOKE",
         target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
      ),
      remap = false,
      require = 0
   )
   private static boolean dordalin$spawnAndAutoMountIfRequested(
      ServerLevel level,
      Entity spawned,
      LevelAccessor world,
      double x,
      double y,
      double z,
      Entity summoner
   ) {
      boolean ok = SummonEnhancementService.applyEnhancementAndSpawn(level, spawned, summoner);

      // Each check below only decides whether to mount; none of them undoes the spawn.
      if (!(summoner instanceof ServerPlayer sp)) {
         return ok;
      }
      if (sp.m_9236_().m_5776_()) {
         return ok;
      }
      if (!(spawned instanceof NueEntity)) {
         return ok;
      }
      if (!AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", "skill_nue")) {
         return ok;
      }

      // Only auto-mount a Nue spawned with the Ambush flag.
      try {
         if (!spawned.getPersistentData().m_128471_("Ambush")) {
            return ok;
         }
      } catch (Throwable ignored) {
         return ok;
      }

      final int ticks;
      try {
         ticks = sp.getPersistentData().m_128451_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS");
      } catch (Throwable ignored) {
         return ok;
      }
      // A zero or negative marker means no mount, and the marker is left as it is.
      if (ticks <= 0) {
         return ok;
      }

      try {
         // A player who is already riding keeps the current mount, but the marker is still cleared
         // below.
         if (!sp.m_20159_()) {
            sp.m_7998_(spawned, true);
         }
      } catch (Throwable ignored) {
         // If mounting fails, we still keep the summon; just clear the marker.
         try { sp.getPersistentData().m_128473_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS"); } catch (Throwable ignored2) { }
         return ok;
      }

      try {
         sp.getPersistentData().m_128473_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS");
      } catch (Throwable ignored) { }

      return ok;
   }

   /**
    * Every String.equals in execute passes through here; only comparisons against the nue_totality
    * text change, and other name checks keep their normal result.
    */
   @Redirect(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
      at = @At(
         value = "INVOKE",
         target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"
      ),
      remap = false,
      require = 0
   )
   private static boolean dordalin$useCrouchDecisionForNueTotality(String name, Object other, LevelAccessor world, double x, double y, double z, Entity entity) {
      // A null receiver returns false instead of throwing, and non-String arguments use plain
      // equals.
      if (name == null || !(other instanceof String otherStr)) {
         return (name != null) && name.equals(other);
      }

      // Resolved on every call, so the match follows whatever text this key gives at runtime.
      String totalityName = Component.m_237115_("entity.jujutsucraft.nue_totality").getString();
      if (totalityName != null && totalityName.equals(otherStr)) {
         // The real comparison result is replaced by the sneak and ability decision, both when it
         // would match and when it would not.
         return dordalin$shouldUseNueTotality(entity);
      }

      return name.equals(other);
   }

   /**
    * Decide whether SummonNueProcedure should conjure "nue_totality" instead of "nue".
    *
    * - Requires that the clicker is a sneaking player.
    * - Instabuild abilities: always totality.
    * - Otherwise: requires the advancement skill_nue_titan.
    */
   private static boolean dordalin$shouldUseNueTotality(Entity entity) {
      return SummonNueProcedureMixin.SummonNueProcedureHookService.shouldUseNueTotality(entity);
   }

   private static final class SummonNueProcedureHookService {
      public static boolean shouldUseNueTotality(Entity entity) {
         if (!(entity instanceof Player p)) {
            return false;
         }
         if (!p.m_6144_()) {
            return false;
         }

         // Instabuild players skip the advancement check entirely.
         if (p.m_150110_().f_35937_) {
            return true;
         }

         // A player that is sneaking but is not a ServerPlayer and lacks instabuild never gets
         // totality.
         if (p instanceof ServerPlayer sp) {
            return AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", "skill_nue_titan");
         }

         return false;
      }
   }
}
