package com.dordalin.mixin.ct;

import com.dordalin.logic.ct.HollowPurpleSeedService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts the technique cost chosen by TechniqueDecideProcedure.execute():
 * zeroes the Hollow Purple cost while a seed emitter exists, and applies the
 * player's CE efficiency and Zone multipliers to the selected cost.
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false)
public class TechniqueDecideProcedureMixin {
    /**
     * The Math.round argument handler receives only the double, so the entity from the current
     * execute() call is kept here for it to read.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    // Store the entity at the beginning of execute()
    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("HEAD"),
        remap = false
    )
    private static void jjaddon$storeEntity(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    // Clean up ThreadLocal at the end of execute()
    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("RETURN"),
        remap = false
    )
    private static void jjaddon$cleanupEntity(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        // Clearing on return stops a later execute() call on the same thread from seeing this
        // entity.
        CURRENT_ENTITY.remove();
    }

    /**
     * Emitter power cost adjustment.
     * If this is the server Purple technique attempt and a valid emitter exists for the player,
     * set the player's selected curse cost to 0 so that the original logic's cost check passes later.
     */
    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("TAIL"),
        remap = false
    )
    private static void jjaddon$adjustHollowPurpleSeedCost(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        // Only server players are handled, since the capability is changed and synced to that
        // player's client.
        if (!(entity instanceof ServerPlayer sp)) return;
        // Only when Purple technique is being decided
        // Check both the translation key and the localized text
        boolean isPurple = false;
        try {
            String purpleName = net.minecraft.network.chat.Component
                .m_237115_("jujutsu.technique.purple")
                .getString();
            // The name passed in may be either the raw translation key or its translated text, so
            // both are accepted.
            isPurple = "jujutsu.technique.purple".equals(name) || purpleName.equals(name);
        } catch (Throwable t) {
            // Fallback to key check only
            isPurple = "jujutsu.technique.purple".equals(name);
        }
        if (!isPurple) return;

        // Check if this technique is actually set as curse technique
        double activeTechnique = 0;
        try {
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars = 
                sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars != null) {
                // The slot checked follows SecondTechnique, so only the currently active technique
                // counts.
                activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            }
        } catch (Throwable ignored) {}
        // If the capability is missing or unreadable, activeTechnique stays 0 and the method
        // returns here.
        if (Double.compare(activeTechnique, 2.0) != 0) {
            // Player doesn't have Hollow Purple (ID 2) set as their curse technique
            return;
        }

        // Without an emitter owned by this player, the cost keeps its normal value.
        if (!HollowPurpleSeedService.instance().hasEmitterForOwner(sp)) return;

        try {
            sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables cap =
                    (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables) capability;
                // Zero the selected technique cost so subsequent ATTEMPT branch proceeds
                cap.PlayerSelectCurseTechniqueCost = 0;
                // Mark the technique as passive
                cap.PassiveTechnique = true;
                // Sync so the client shows the zeroed cost. The efficiency step divides the cost
                // and rounds it, so a cost of 0 stays 0 whichever of the two runs first.
                cap.syncPlayerVariables(sp);
            });
        } catch (Throwable ignored) {}
    }

    /**
     * CE Efficiency Integration
     * 
     * Doubles the argument of the second Math.round call in execute(), cancelling its halving
     * for non-Maki players when the CE efficiency talent rule is enabled.
     */
    @org.spongepowered.asm.mixin.injection.ModifyArg(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At(
            value = "INVOKE",
            target = "Ljava/lang/Math;round(D)J",
            ordinal = 1  // The second call to Math.round (halving logic)
        ),
        index = 0,
        remap = false
    )
    private static double jjaddon$skipSukunaHalfForPlayers(double value) {
        // Null when no execute() call is in progress on this thread. Anything that is not a server
        // player keeps the value unchanged.
        Entity entity = CURRENT_ENTITY.get();
        if (entity instanceof ServerPlayer sp) {
            // Maki: leave the value unchanged
            if (isMaki(sp)) {
                return value;
            }
            // Only apply CE Efficiency logic if Talent is enabled
            try {
                net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> rule =
                    com.dordalin.init.DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
                if (rule == null) return value;
                if (!sp.m_9236_().m_46469_().m_46207_(rule)) return value;
            } catch (Throwable t) {
                return value;
            }

            // Doubling cancels the halving that follows. Maki players, and all players while the
            // talent rule is off or unreadable, keep the halving.
            return value * 2.0;
        }
        return value;
    }

    /**
     * CE Efficiency Integration Implementation
     * 
     * Fully implements the CE Efficiency logic for Players.
     * Since skipSukunaHalfForPlayers inflates the cost, 
     * we divide it out using the player's actual efficiency multiplier.
     * 
     * Target: End of execute method to apply calculation and sync capability.
     */
    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("TAIL"),
        remap = false
    )
    private static void jjaddon$applyCeEfficiency(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        // Maki should not get extra CE efficiency or player usage bonus
        if (isMaki(player)) return;
        
        // Check talent
        try {
            net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> rule =
                com.dordalin.init.DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
            if (rule == null) return;
            // The same rule check as in the Math.round handler. Both steps apply together or
            // neither applies, so the doubling is divided back out below.
            if (!player.m_9236_().m_46469_().m_46207_(rule)) return;
        } catch (Throwable t) {
            return;
        }

        // Number of times the player has used a technique.
        double[] used = {0.0};
        try {
            player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables cap =
                    (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables) capability;
                used[0] = cap.PlayerTechniqueUsedNumber;
            });
        } catch (Throwable t) {
            // If the capability read throws, no adjustment is made.
            return;
        }

        // Update talent stats based on current technique before calculating efficiency.
        // If player switched techniques, talent is recalculated for the new technique.
        if (player instanceof ServerPlayer sp) {
            double[] current1 = {0.0};
            double[] current2 = {0.0};
            try {
                sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables cap = 
                        (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables) capability;
                    current1[0] = cap.PlayerCurseTechnique;
                    current2[0] = cap.PlayerCurseTechnique2;
                });
            } catch (Throwable t) {}
            
            try {
                // Stats are re-rolled before getCeEfficiency is read, so a player who switched
                // techniques gets the efficiency for the new one.
                com.dordalin.util.PlayerPersistentData.rollTalentStatsIfTechniqueChanged(
                    sp, current1[0], current2[0], sp.m_217043_()
                );
            } catch (Throwable t) {}
        }

        double efficiency = com.dordalin.util.PlayerPersistentData.getCeEfficiency(player);
        // A negative stored efficiency is replaced by the neutral 1.0.
        if (efficiency < 0) efficiency = 1.0;

        int difficulty = 0;
        try {
            // Negative difficulty is clamped to 0, so denom is at least 2,400,000.
            difficulty = Math.max(0, com.dordalin.util.GameRuleBridge.getJujutsuUpgradeDifficulty(player.m_9236_()));
        } catch (Throwable t) {}

        // - If player has Sukuna Effect: force efficiency = 2.0.
        // - Otherwise: usedNumber growth adds a bonus, capped at 2.0.
        if (entity instanceof LivingEntity living) {
            net.minecraft.world.effect.MobEffect sukuna = net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            // The Sukuna effect sets efficiency to exactly 2.0, ignoring the stored value and the
            // usage bonus.
            if (sukuna != null && living.m_21023_(sukuna)) {
                efficiency = 2.0;
            } else {
                // With difficulty 0, denom = 2,400,000, so 1,200,000 uses add 0.5. Both branches
                // cap the result at 2.0.
                double denom = 240000.0 * (10.0 + difficulty);
                double bonus = denom > 0 ? (used[0] / denom) : 0.0;
                efficiency = Math.min(2.0, efficiency + bonus);
            }
        } else {
            double denom = 240000.0 * (10.0 + difficulty);
            double bonus = denom > 0 ? (used[0] / denom) : 0.0;
            efficiency = Math.min(2.0, efficiency + bonus);
        }
        
        // Prevents dividing by zero when the stored efficiency is 0 and no bonus has built up.
        if (efficiency <= 0.0) efficiency = 1.0;

        double effFinal = efficiency;

        // Zone divides the cost further: 1.2 plus 0.1 per amplifier level
        double zoneMult = 1.0;
        try {
            if (entity instanceof LivingEntity living) {
                net.minecraft.world.effect.MobEffect zone = net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.ZONE.get();
                if (zone != null && living.m_21023_(zone)) {
                    int amp = 0;
                    try {
                        net.minecraft.world.effect.MobEffectInstance inst = living.m_21124_(zone);
                        if (inst != null) amp = inst.m_19564_();
                    } catch (Throwable t) {}
                    // Amplifier 0 gives 1.2, and amplifier 2 gives 1.4.
                    zoneMult = 1.2 + 0.1 * amp;
                }
            }
        } catch (Throwable t) {}

        // Always write back PSCTC to keep displayed value consistent with applied multiplier
        final double appliedDiv = zoneMult;
        player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables cap =
                (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables) capability;
            // Final = Cost / Efficiency / ZoneMult
            cap.PlayerSelectCurseTechniqueCost = Math.round(cap.PlayerSelectCurseTechniqueCost / effFinal / appliedDiv);
            
            // Sync only if ServerPlayer
            if (player instanceof ServerPlayer sp) {
                 cap.syncPlayerVariables(sp);
            }
        });

        // Record the game tick at which the cost was adjusted (server side only)
        if (!player.m_9236_().m_5776_()) {
            try {
                // Stored as the current game time under JJA_CE_COST_ADJUSTED_TICK in the player's
                // persistent data. Errors are ignored.
                player.getPersistentData().m_128356_("JJA_CE_COST_ADJUSTED_TICK", player.m_9236_().m_46467_());
            } catch (Throwable t) {
            }
        }
    }

    /**
     * A player counts as Maki when the first technique slot is -1, or when the second slot is
     * active and is -1. Any failure counts as not Maki.
     */
    private static boolean isMaki(Player player) {
        try {
            return player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(capability -> {
                    net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables cap =
                        (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables) capability;
                    return (java.lang.Double.compare(cap.PlayerCurseTechnique, -1.0) == 0
                            || (cap.SecondTechnique && java.lang.Double.compare(cap.PlayerCurseTechnique2, -1.0) == 0));
                }).orElse(false);
        } catch (Throwable t) {
            return false;
        }
    }
}
