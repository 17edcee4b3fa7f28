/*
 * Rewrites the orange cursed-energy particle id literal inside the bullet tick procedure for each
 * shooter. For a Player, ReturnEnergyColorProcedure's value of 1 to 5 picks a blue, orange, red,
 * green or purple particle id. Other entities and other values keep the literal unchanged.
 */
package com.dordalin.mixin.combat;

import net.mcreator.jujutsucraft.procedures.BulletCursePowerWhileBulletFlyingTickProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Bullet cursed-energy particle color.
 *
 * The procedure hardcodes the orange particle.
 *
 * Choose the particle based on ReturnEnergyColorProcedure instead,
 * while keeping all other behavior identical.
 */
@Mixin(value = BulletCursePowerWhileBulletFlyingTickProcedure.class, priority = 1000)
public class BulletCursePowerWhileBulletFlyingTickProcedureMixin {

   private static final String JJADON_ORANGE = "jujutsucraft:particle_curse_power_orange";


   /**
    * With require = 0 the mixin still loads when execute has no matching string constant. The
    * extra parameters capture execute's arguments, and only entity is used.
    */
   @ModifyConstant(
           method = "execute",
           constant = @Constant(stringValue = JJADON_ORANGE),
           remap = false,
           require = 0
   )
   private static String jja$replaceBulletCursedEnergyParticleId(
           String particleId,
           LevelAccessor world,
           double x,
           double y,
           double z,
           Entity entity,
           Entity immediatesourceentity
   ) {
      if (particleId == null || entity == null) {
         return particleId;
      }

      // Only recolor for player shooters.
      if (!(entity instanceof Player)) {
         return particleId;
      }

      // The color comes back as a double and is matched exactly, so a value such as 2.5 falls
      // through to the default.
      double color = ReturnEnergyColorProcedure.execute(entity);
      if (color == 1.0D)
         return "jujutsucraft:particle_curse_power_blue";
      if (color == 2.0D)
         return "jujutsucraft:particle_curse_power_orange";
      if (color == 3.0D)
         return "jujutsucraft:particle_curse_power_red";
      if (color == 4.0D)
         return "jujutsucraft:particle_curse_power_green";
      if (color == 5.0D)
         return "jujutsucraft:particle_curse_power_purple";

      // Unmapped colors keep the original orange id.
      return particleId;
   }
}
