/*
 * Keeps a running simple domain effect topped up on each tick for players and SukunaPerfectEntity.
 * handleSimpleDomainTick reads the hold key state from HollowWickerBasketService and drops the
 * hold when the cursed technique effect is active. It then extends the duration on even ticks if
 * the entity wears the Sukuna body chestplate, is a SukunaPerfectEntity, or holds the key. While
 * the key is held, it also adds short cooldown, attacking and, outside self-only mode, slowness
 * effects.
 */
package com.dordalin.world.sd;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SimpleDomainDurationExtensionService {
   /**
    * The extension runs only on ticks where the game time is a multiple of this, which is every
    * other tick.
    */
   private static final int EXTEND_INTERVAL_TICKS = 2;
   /**
    * This is longer than EXTEND_INTERVAL_TICKS, so hold effects refreshed every 2 ticks do not
    * lapse between runs while the key stays held.
    */
   private static final int HOLD_EFFECT_DURATION = 5;
   private static final int HOLD_SLOWNESS_AMPLIFIER = 30;
   private static final int BASE_DURATION = 100;
   /**
    * The duration cap is BASE_DURATION plus ampValue times this scale; for example, amplifier 5
    * caps at 200 ticks.
    */
   private static final int DURATION_SCALE = 20;

   private SimpleDomainDurationExtensionService() {
   }

   /**
    * Does nothing for non-players other than a SukunaPerfectEntity, or when the entity, effect or
    * current instance is null.
    */
   public static void handleSimpleDomainTick(Entity entity, LivingEntity living, MobEffect simpleDomain, MobEffectInstance currentInstance) {
      if (entity != null && simpleDomain != null && currentInstance != null) {
         if (!(entity instanceof Player) && !(entity instanceof SukunaPerfectEntity)) {
            return;
         }

         boolean keyHeld = HollowWickerBasketService.isSimpleDomainKeyHeld(entity);
         // The cursed technique effect forces the hold off and writes the released state back
         // through HollowWickerBasketService, rather than only ignoring the key for this tick.
         if (keyHeld && shouldCancelHoldByCursedTechnique(living)) {
            keyHeld = false;
            HollowWickerBasketService.setSimpleDomainHoldState(entity, false);
         }

         // Without the chestplate or SukunaPerfectEntity, only a held key keeps the effect going;
         // otherwise this method leaves the effect untouched.
         if (!shouldExtendDuration(entity, living, keyHeld)) {
            return;
         }

         long gameTime = living.m_9236_().m_46467_();
         if (gameTime % EXTEND_INTERVAL_TICKS == 0L) {
            extendDuration(living, simpleDomain, currentInstance);
            if (keyHeld) {
               // Self-only mode skips the slowness but still adds the cooldown and attacking
               // effects.
               boolean applySlowness = !HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity);
               applyKeyHoldEffects(living, applySlowness);
            }
         }
      }
   }

   private static boolean shouldCancelHoldByCursedTechnique(LivingEntity living) {
      MobEffect cursedTechnique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
      return cursedTechnique != null && living.m_21023_(cursedTechnique);
   }

   private static boolean shouldExtendDuration(Entity entity, LivingEntity living, boolean keyHeld) {
      boolean hasChestplate = living.m_6844_(EquipmentSlot.CHEST).m_41720_() == JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get();
      boolean isSukunaPerfect = entity instanceof SukunaPerfectEntity;
      return hasChestplate || isSukunaPerfect || keyHeld;
   }

   private static void extendDuration(LivingEntity living, MobEffect simpleDomain, MobEffectInstance currentInstance) {
      // Amplifier 0 gives ampValue 1, cap 120 and +2 per run, the ticks that pass between runs;
      // amplifier 3 gives cap 160 and +3 per run.
      double ampValue = Math.max(1.0D, (double)currentInstance.m_19564_());
      int amplifier = currentInstance.m_19564_();
      int maxDuration = (int)Math.max((long)BASE_DURATION, (long)BASE_DURATION + Math.round(ampValue * DURATION_SCALE));
      int add = (int)Math.max(ampValue, EXTEND_INTERVAL_TICKS);
      // The result is capped at maxDuration: at amplifier 0 with 119 ticks left, 119 + 2 = 121
      // becomes 120.
      int nextDuration = Math.min(currentInstance.m_19557_() + add, maxDuration);

      living.m_7292_(new MobEffectInstance(simpleDomain, nextDuration, amplifier, true, true));
   }

   private static void applyKeyHoldEffects(LivingEntity living, boolean applySlowness) {
      addEffectIfPresent(living, JujutsucraftModMobEffects.COOLDOWN_TIME.get(), HOLD_EFFECT_DURATION, 0);
      addEffectIfPresent(living, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), HOLD_EFFECT_DURATION, 0);
      if (applySlowness) {
         living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HOLD_EFFECT_DURATION, HOLD_SLOWNESS_AMPLIFIER, false, false));
      }

      addEffectIfPresent(living, JujutsucraftModMobEffects.ATTACKING.get(), HOLD_EFFECT_DURATION, 0);
   }

   /**
    * Effects whose registry lookup gave null are skipped, while the rest are added as non-ambient,
    * hidden instances.
    */
   private static void addEffectIfPresent(LivingEntity living, MobEffect effect, int duration, int amplifier) {
      if (effect == null) {
         return;
      }
      living.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
   }
}
