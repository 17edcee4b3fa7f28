/*
 * Gates and applies the host's Simple Domain effect from a key press, in either plain or Hollow
 * Wicker Basket (HWB) mode, and drives the HWB animation and particle while the effect lasts.
 * Shared state lives in two persistent-data booleans on the entity. "JJA_HWB_KEY_MODE" is the
 * player's chosen mode, flipped by onToggleKeyPress. "PRESS_G" is the hold flag, set on activation
 * and cleared by onPlayerTick once the effect is gone. isHollowWickerBasketMode answers from the
 * key selection for players and from isHostStyleHollowWickerBasketUser for other entities. The
 * particle check combines that mode, the hold flag and the effect instance.
 */
package com.dordalin.world.sd;

import com.dordalin.entity.advancement.AdvancementService;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicSimpleDomainProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public final class HollowWickerBasketService {
    /**
     * Persistent-data key of the hold flag: activation writes true, clearState writes false, and
     * particle suppression reads it.
     */
    private static final String HOST_PRESS_SIMPLE_DOMAIN = "PRESS_G";
    private static final String HOST_SIMPLE_DOMAIN_LABEL_KEY = "effect.jujutsucraft.simple_domain";
    /**
     * Translation keys chosen by resolveSimpleDomainModeLabel; the addon key is an advancement
     * title reused as the HWB mode name.
     */
    private static final String ADDON_HWB_LABEL_KEY = "advancement.jja.mastery_hollow_wicker_basket.title";

    // Mastery advancements of the host mod and of the addon.
    private static final ResourceLocation ADV_HWB = ResourceLocation.fromNamespaceAndPath("dordalin",
            "mastery_hollow_wicker_basket");
    private static final ResourceLocation ADV_SIMPLE_DOMAIN = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
            "mastery_simple_domain");
    private static final ResourceLocation ADV_FALLING_BLOSSOM =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_falling_blossom_emotion");
    /**
     * Entity types in this tag count as HWB users regardless of effects or techniques.
     */
    private static final TagKey<EntityType<?>> TAG_CAN_USE_HWB = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "can_use_hollow_wicker_basket"));

    private HollowWickerBasketService() {
    }

    /**
     * Refuses while Simple Domain is already active, or unless both masteries are done, so the
     * mode cannot change mid-use. Otherwise it flips the stored selection and passes the new
     * mode's label to the player.
     */
    public static void onToggleKeyPress(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        if (simple != null && player.m_21023_(simple)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return;
        }
        if (!hasBothMasteries(player)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return;
        }

        boolean next = !isSimpleDomainKeyHwbSelected(player);
        setSimpleDomainKeyHwbSelected(player, next);
        player.m_213846_(resolveSimpleDomainModeLabel(next));
    }

    /**
     * The one-argument form always asks for HWB mode.
     */
    public static boolean activateFromSimpleDomainKey(ServerPlayer player) {
        return activateFromSimpleDomainKey(player, true);
    }

    /**
     * Returns true when the effect is active afterwards, whether newly applied or already running,
     * and false on any refusal. Every refusal sends a message to the player except a null player,
     * the client side, a missing effect or a missing capability.
     */
    public static boolean activateFromSimpleDomainKey(ServerPlayer player, boolean useHwbMode) {
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }
        MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        if (simple == null) {
            return false;
        }
        // An already running effect is not reapplied or charged again. Only the mode, hold flag
        // and animation are refreshed, so a later press can switch the animation variant mid-use.
        if (player.m_21023_(simple)) {
            setHollowWickerBasketMode(player, useHwbMode);
            setSimpleDomainHoldState(player, true);
            if (useHwbMode) {
                forceHollowWickerBasketAnimation(player.m_9236_(), player);
            } else {
                forceSimpleDomainAnimation(player.m_9236_(), player);
            }
            return true;
        }
        // HWB mode goes through ensureMastery, which can award the HWB advancement to a player who
        // has Simple Domain mastery. Plain mode needs only Simple Domain mastery.
        if (useHwbMode) {
            if (!ensureMastery(player)) {
                player.m_213846_(Component.m_237115_("jujutsu.message.not_mastered"));
                return false;
            }
        } else if (!hasSimpleDomainMastery(player)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.not_mastered"));
            return false;
        }
        // Refused while CURSED_TECHNIQUE or the Simple Domain cooldown effect is active, or when
        // LogicSimpleDomainProcedure.execute() returns false.
        MobEffect ct = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
        if (ct != null && player.m_21023_(ct)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }
        MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get();
        if (cooldown != null && player.m_21023_(cooldown)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }

        // Host-side gate for Simple Domain use.
        if (!LogicSimpleDomainProcedure.execute()) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        if (vars == null) {
            return false;
        }
        // Requires PlayerCursePowerFormer strictly above 50, so exactly 50 is refused; this check
        // applies to creative players too.
        if (!(vars.PlayerCursePowerFormer > 50)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }

        boolean creative = isCreative(player);
        // Base cost is 50, possibly lowered by SIX_EYES in resolveSimpleDomainCost. Creative
        // players skip both the balance check and the deduction. A balance exactly equal to the
        // cost is enough.
        double cost = resolveSimpleDomainCost(player, 50.0);
        if (!creative && vars.PlayerCursePower < cost) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }
        if (!creative) {
            // The new balance is computed from the value read above, written through a second
            // capability lookup, and then synced.
            double nextCursePower = vars.PlayerCursePower - cost;
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        JujutsucraftModVariables.PlayerVariables cap = capability;
                        cap.PlayerCursePower = nextCursePower;
                        cap.syncPlayerVariables(player);
                    });
        }
        // Strength defaults to 1. When the MobEffects.f_19613_ effect is present, it becomes that
        // effect's m_19564_ value plus 2. Any failure falls back to 1.
        double strength = 1.0;
        try {
            if (player.m_21023_(MobEffects.f_19613_)) {
                strength = player.m_21124_(MobEffects.f_19613_).m_19564_() + 2.0;
            }
        } catch (Throwable ignored) {
            strength = 1.0;
        }
        // Example: without that effect, strength 1 gives 120 ticks at amplifier 1. With a value of
        // 1, strength 3 gives 160 ticks at amplifier 3.
        int durationTicks = (int) (100.0 + strength * 20.0);
        int amplifier = (int) strength;
        player.m_7292_(new MobEffectInstance(simple, durationTicks, amplifier, true, true));
        // Also applies MobEffects.f_19597_ for 20 ticks at amplifier 30, the same as the Falling
        // Blossom path.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 30, false, false));

        // The hold flag set here is cleared again by onPlayerTick on the first tick the effect is
        // absent.
        setHollowWickerBasketMode(player, useHwbMode);
        setSimpleDomainHoldState(player, true);
        if (useHwbMode) {
            forceHollowWickerBasketAnimation(player.m_9236_(), player);
        } else {
            forceSimpleDomainAnimation(player.m_9236_(), player);
        }

        // A failure to record the usage count does not undo the activation.
        try {
            PlayerPersistentData.addSimpleDomainUsed(player, 1);
        } catch (Throwable ignored) {
        }
        return true;
    }

    /** Checks whether the given server player has the Falling Blossom Emotion mastery advancement. */
    public static boolean hasFallingBlossomMastery(ServerPlayer player) {
        if (player == null)
            return false;
        return AdvancementService.isAdvancementDone(player, ADV_FALLING_BLOSSOM);
    }

    /**
     * Grants the Falling Blossom Emotion effect and plays the frame_set sound.
     */
    public static boolean activateFallingBlossomFromSimpleDomainKey(ServerPlayer player,
            LevelAccessor world, double x, double y, double z) {
        // Unlike Simple Domain activation, this path has no technique, cooldown or curse-power
        // cost checks and charges nothing. It needs only the mastery and PlayerCursePowerFormer
        // above 50.
        if (player == null || player.m_9236_().m_5776_())
            return false;

        if (!hasFallingBlossomMastery(player)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.not_mastered"));
            return false;
        }
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        if (vars == null || !(vars.PlayerCursePowerFormer > 50)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return false;
        }

        double strength = 1.0;
        try {
            if (player.m_21023_(MobEffects.f_19613_)) {
                strength = player.m_21124_(MobEffects.f_19613_).m_19564_() + 2.0;
            }
        } catch (Throwable ignored) {
            strength = 1.0;
        }

        MobEffect falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();
        // Returning here leaves nothing applied, even though the mastery and curse-power checks
        // passed.
        if (falling == null)
            return false;
        // Integer.MAX_VALUE ticks makes the duration effectively unlimited; the amplifier is the
        // strength computed the same way as in activation.
        player.m_7292_(new MobEffectInstance(falling, Integer.MAX_VALUE, (int) strength, true, true));

        player.m_5661_(Component.m_237113_("\u00a7l"
                + Component
                        .m_237115_("effect.jujutsucraft.falling_blossom_emotion")
                        .getString()),
                false);

        // The sound plays only when the given world is a ServerLevel and the sound id resolves, at
        // the block containing x, y, z.
        if (world instanceof ServerLevel sl) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                    .getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "frame_set"));
            if (sound != null) {
                sl.m_5594_(null, BlockPos.m_274561_(x, y, z), sound,
                        SoundSource.NEUTRAL, 1.0f, 1.0f);
            }
        }

        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 30, false, false));
        return true;
    }

    /**
     * Runs the cleanup on every tick the effect is absent, not just once when it ends. Repeating
     * it is harmless because clearState only writes false.
     */
    public static void onPlayerTick(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        if (simple == null) {
            return;
        }
        if (player.m_21023_(simple)) {
            return;
        }
        clearState(player);
    }

    /**
     * Does nothing unless Simple Domain is active and Falling Blossom is not. Players follow their
     * key selection, while other entities need host eligibility. Only when those checks pass is
     * the HWB animation forced.
     */
    public static void autoSwitchToHwbIfApplicable(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        if (simple == null || !living.m_21023_(simple)) {
            return;
        }
        MobEffect falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();
        if (falling != null && living.m_21023_(falling)) {
            return;
        }

        if (entity instanceof Player) {
            if (!isSimpleDomainKeyHwbSelected(entity)) {
                // The mode setter does nothing, so for a player without the selection this branch
                // only returns early.
                setHollowWickerBasketMode(entity, false);
                return;
            }
        } else if (!isHostStyleHollowWickerBasketUser(entity)) {
            return;
        }

        setHollowWickerBasketMode(entity, true);
        forceHollowWickerBasketAnimation(world, entity);
    }

    public static boolean isHollowWickerBasketMode(Entity entity) {
        return resolveHollowWickerBasketMode(entity);
    }

    public static void setHollowWickerBasketMode(Entity entity, boolean active) {
        // No-op: the mode is derived from the key selection or host eligibility.
    }

    public static void setSimpleDomainHoldState(Entity entity, boolean held) {
        if (entity == null) {
            return;
        }
        try {
            // A failure writing the flag is swallowed, leaving the flag as it was.
            entity.getPersistentData().m_128379_(HOST_PRESS_SIMPLE_DOMAIN, held);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isSimpleDomainKeyHeld(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            return entity.getPersistentData().m_128471_(HOST_PRESS_SIMPLE_DOMAIN);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resets the hold flag only. The "JJA_HWB_KEY_MODE" selection is left alone, so a player's
     * chosen mode survives between uses.
     */
    public static void clearState(Entity entity) {
        if (entity == null) {
            return;
        }
        setSimpleDomainHoldState(entity, false);
        setHollowWickerBasketMode(entity, false);
    }

    /**
     * The selection persists in the entity's persistent data; within this class only
     * onToggleKeyPress changes it.
     */
    public static boolean isSimpleDomainKeyHwbSelected(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            return entity.getPersistentData().m_128471_("JJA_HWB_KEY_MODE");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setSimpleDomainKeyHwbSelected(Entity entity, boolean selected) {
        if (entity == null) {
            return;
        }
        try {
            entity.getPersistentData().m_128379_("JJA_HWB_KEY_MODE", selected);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives the same answer as isHollowWickerBasketMode, since both delegate to
     * resolveHollowWickerBasketMode.
     */
    public static boolean isSimpleDomainSelfOnlyMode(Entity entity) {
        return resolveHollowWickerBasketMode(entity);
    }

    public static Component resolveSimpleDomainModeLabel(boolean useHwbMode) {
        return Component.m_237115_(useHwbMode ? ADDON_HWB_LABEL_KEY : HOST_SIMPLE_DOMAIN_LABEL_KEY);
    }

    /**
     * Three routes make an entity eligible, tried in order. Its type is in TAG_CAN_USE_HWB, or it
     * is a living entity with SUKUNA_EFFECT, or it is a player whose technique id in either slot
     * is in isHostHwbTechniqueId's list. An exception in either of the first two routes only skips
     * that route.
     */
    public static boolean isHostStyleHollowWickerBasketUser(Entity entity) {
        if (entity == null) {
            return false;
        }

        try {
            if (entity.m_6095_().m_204039_(TAG_CAN_USE_HWB)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (entity instanceof LivingEntity living) {
                MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
                if (sukuna != null && living.m_21023_(sukuna)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        if (!(entity instanceof Player)) {
            return false;
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null) {
                return false;
            }
            // Either slot qualifies; for example, PlayerCurseTechnique 3 with
            // PlayerCurseTechnique2 12 returns true.
            return isHostHwbTechniqueId(vars.PlayerCurseTechnique)
                    || isHostHwbTechniqueId(vars.PlayerCurseTechnique2);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Spawns only when four conditions hold: HWB mode, the effect present, no suppression, and an
     * odd m_19557_ value. For example, 159 spawns and 160 returns early.
     */
    public static void spawnForcedHollowWickerBasketParticleIfNeeded(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !isSimpleDomainSelfOnlyMode(entity)) {
            return;
        }
        MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
        if (simple == null) {
            return;
        }
        MobEffectInstance inst = living.m_21124_(simple);
        if (inst == null) {
            return;
        }
        if (shouldSuppressHollowWickerBasketParticleForSimpleDomain(entity, inst)) {
            return;
        }
        // Spawn on every other tick of the remaining duration.
        if (inst.m_19557_() % 2 != 1) {
            return;
        }
        spawnHollowWickerBasketParticle(world, entity);
    }

    /**
     * Null arguments and any instance with m_19564_ above 0 never suppress. At 0, the result
     * depends only on the hold flag written by setSimpleDomainHoldState.
     */
    public static boolean shouldSuppressHollowWickerBasketParticleForSimpleDomain(Entity entity,
            MobEffectInstance simpleDomainInstance) {
        if (entity == null || simpleDomainInstance == null) {
            return false;
        }
        if (simpleDomainInstance.m_19564_() > 0) {
            // Upgraded Simple Domain always shows the particle.
            return false;
        }
        // Keep custom HWB particle visible while Simple Domain key-hold is active.
        return !isSimpleDomainKeyHeld(entity);
    }

    public static void spawnHollowWickerBasketParticle(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || entity == null) {
            return;
        }
        SimpleParticleType particle;
        try {
            particle = JujutsucraftModParticleTypes.PARTICLE_HOLLOW_WICKER_BASKET.get();
        } catch (Throwable ignored) {
            return;
        }
        if (particle == null) {
            return;
        }

        // The particle sits 1 + m_20205_() from the entity's position, along the yaw angle shifted
        // by 90 degrees and shrunk horizontally by cos(pitch), at half of m_20206_ above m_20186_.
        // Example: yaw 0, pitch 0 and m_20205_ 0.6 give cos 0 on x and sin 1 on z, so x stays put
        // and z moves by -1.6.
        double yawRad = Math.toRadians(entity.m_146908_() + 90.0F);
        double pitchRad = Math.toRadians(entity.m_146909_());
        double offset = -1.0D - entity.m_20205_();
        double x = entity.m_20185_() + Math.cos(yawRad) * Math.cos(pitchRad) * offset;
        double y = entity.m_20186_() + entity.m_20206_() * 0.5D;
        double z = entity.m_20189_() + Math.sin(yawRad) * Math.cos(pitchRad) * offset;
        level.m_8767_(particle, x, y, z, 0, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Differs from forceSimpleDomainAnimation only in writing 1.0 instead of 0.0 to ANIMATION_2.
     * Both write -16.0 to ANIMATION_1 and then run PlayAnimationProcedure, skipping attributes the
     * entity lacks and ignoring failures at each step.
     */
    public static void forceHollowWickerBasketAnimation(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        try {
            Attribute animation1 = JujutsucraftModAttributes.ANIMATION_1.get();
            if (animation1 != null && living.m_21051_(animation1) != null) {
                living.m_21051_(animation1).m_22100_(-16.0D);
            }
            Attribute animation2 = JujutsucraftModAttributes.ANIMATION_2.get();
            if (animation2 != null && living.m_21051_(animation2) != null) {
                living.m_21051_(animation2).m_22100_(1.0D);
            }
        } catch (Throwable ignored) {
        }
        try {
            PlayAnimationProcedure.execute(world, entity);
        } catch (Throwable ignored) {
        }
    }

    public static void forceSimpleDomainAnimation(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        try {
            Attribute animation1 = JujutsucraftModAttributes.ANIMATION_1.get();
            if (animation1 != null && living.m_21051_(animation1) != null) {
                living.m_21051_(animation1).m_22100_(-16.0D);
            }
            Attribute animation2 = JujutsucraftModAttributes.ANIMATION_2.get();
            if (animation2 != null && living.m_21051_(animation2) != null) {
                living.m_21051_(animation2).m_22100_(0.0D);
            }
        } catch (Throwable ignored) {
        }
        try {
            PlayAnimationProcedure.execute(world, entity);
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasBothMasteries(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return hasSimpleDomainMastery(player) && hasHollowWickerBasketMastery(player);
    }

    public static boolean hasSimpleDomainMastery(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return AdvancementService.isAdvancementDone(player, ADV_SIMPLE_DOMAIN);
    }

    public static boolean hasHollowWickerBasketMastery(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return AdvancementService.isAdvancementDone(player, ADV_HWB);
    }

    /**
     * Returns true for an existing HWB mastery. Otherwise it awards that mastery only when Simple
     * Domain mastery is done, then rereads it, so the result reflects whether the award took
     * effect.
     */
    private static boolean ensureMastery(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (AdvancementService.isAdvancementDone(player, ADV_HWB)) {
            return true;
        }
        if (!AdvancementService.isAdvancementDone(player, ADV_SIMPLE_DOMAIN)) {
            return false;
        }
        AdvancementService.awardAdvancement(player, ADV_HWB);
        return AdvancementService.isAdvancementDone(player, ADV_HWB);
    }

    /**
     * Halves the base once more than the SIX_EYES m_19564_ value and rounds. From 50, a value of 0
     * gives 25, 1 gives 12.5 rounded to 13, and 2 gives 6.25 rounded to 6. An exception leaves the
     * base cost.
     */
    private static double resolveSimpleDomainCost(ServerPlayer player, double baseCost) {
        double cost = baseCost;
        try {
            MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
            if (sixEyes != null && player.m_21023_(sixEyes)) {
                int amplifier = player.m_21124_(sixEyes).m_19564_();
                cost = Math.round(cost * Math.pow(0.5, amplifier + 1));
            }
        } catch (Throwable ignored) {
        }
        return cost;
    }

    /**
     * Double.compare gives exact matches on the stored double, so 7.0 matches, but 7.5 or NaN
     * never does.
     */
    private static boolean isHostHwbTechniqueId(double value) {
        return Double.compare(value, 1.0) == 0
                || Double.compare(value, 7.0) == 0
                || Double.compare(value, 12.0) == 0
                || Double.compare(value, 24.0) == 0
                || Double.compare(value, 44.0) == 0
                || Double.compare(value, 45.0) == 0;
    }

    /**
     * Any exception counts as not in HWB mode. Players use only their key selection, never host
     * eligibility, so a tagged or technique-qualified player still needs the toggle.
     */
    private static boolean resolveHollowWickerBasketMode(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            if (entity instanceof Player) {
                return isSimpleDomainKeyHwbSelected(entity);
            }
            return isHostStyleHollowWickerBasketUser(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null player or any failure counts as not creative, so the curse-power cost then applies.
     */
    private static boolean isCreative(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        try {
            return player.f_8941_ != null && player.f_8941_.m_9290_() == GameType.CREATIVE;
        } catch (Throwable ignored) {
            return false;
        }
    }

}
