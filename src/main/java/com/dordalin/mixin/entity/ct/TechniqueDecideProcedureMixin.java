/*
 * Adjusts the cursed-energy cost that the technique-selection procedure stores in the player's
 * capability. The entity is kept in a thread-local from HEAD to RETURN so the Math.round argument
 * hook, which receives only a number, can tell who is casting. Three TAIL hooks then rewrite
 * PlayerSelectCurseTechniqueCost: one zeroes it for Purple while a seed emitter exists, one
 * divides it by an efficiency and Zone factor, and one applies a summon surcharge. Each changed
 * value is pushed with syncPlayerVariables for server players.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.entity.summon.SummonEnhancementService;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TechniqueDecideProcedure Mixin
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false)
public class TechniqueDecideProcedureMixin {

    /**
     * Holds the entity of the execute call in progress on this thread. Only the round-argument
     * hook reads it.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("HEAD"),
        remap = false
    )
    private static void jjaddon$storeEntity(
        Entity entity,
        boolean passive,
        boolean physical,
        double cost,
        double playerCT,
        double playerSelect,
        String name,
        CallbackInfo ci
    ) {
        // Set before the procedure body runs, so the ModifyArg hook inside it sees this call's
        // entity.
        CURRENT_ENTITY.set(entity);
    }

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("RETURN"),
        remap = false
    )
    private static void jjaddon$cleanupEntity(
        Entity entity,
        boolean passive,
        boolean physical,
        double cost,
        double playerCT,
        double playerSelect,
        String name,
        CallbackInfo ci
    ) {
        // RETURN fires at each return point, so the slot is cleared however execute returns. The
        // TAIL hooks take the entity as a parameter and do not depend on this slot.
        CURRENT_ENTITY.remove();
    }

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("TAIL"),
        remap = false
    )
    private static void jjaddon$adjustHollowPurpleSeedCost(
        Entity entity,
        boolean passive,
        boolean physical,
        double cost,
        double playerCT,
        double playerSelect,
        String name,
        CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer sp)) {
            return;
        }

        boolean isPurple = false;
        try {
            // The name may arrive either as the translation key or as its resolved text, so both
            // are compared. If resolving throws, only the key is checked.
            String purpleName = Component.m_237115_("jujutsu.technique.purple").getString();
            isPurple = "jujutsu.technique.purple".equals(name) || purpleName.equals(name);
        } catch (Throwable ignored) {
            isPurple = "jujutsu.technique.purple".equals(name);
        }
        if (!isPurple) {
            return;
        }

        double activeTechnique = 0.0;
        try {
            JujutsucraftModVariables.PlayerVariables vars = sp.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
            ).orElse(null);
            if (vars != null) {
                // The technique in use comes from the second slot when SecondTechnique is set,
                // otherwise from the first. It stays 0.0 if the capability is absent or reading
                // fails, which fails the check below.
                activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            }
        } catch (Throwable ignored) {}

        if (Double.compare(activeTechnique, 2.0) != 0) {
            return;
        }

        // Without a seed emitter owned by this player, Purple keeps its normal cost.
        if (!HollowPurpleSeedService.instance().hasEmitterForOwner(sp)) {
            return;
        }

        try {
            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables cap = capability;
                // Zero cost and the passive flag are written together and synced at once. If the
                // efficiency hook divides this cost afterward, 0 stays 0.
                cap.PlayerSelectCurseTechniqueCost = 0.0D;
                cap.PassiveTechnique = true;
                cap.syncPlayerVariables(sp);
            });
        } catch (Throwable ignored) {}
    }

    // Doubles the argument of the second Math.round call for players when the CE efficiency rule is on
    @ModifyArg(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At(
            value = "INVOKE",
            target = "Ljava/lang/Math;round(D)J",
            ordinal = 1
        ),
        index = 0,
        remap = false
    )
    private static double jjaddon$skipSukunaHalfForPlayers(double value) {
        // This hook gets no entity parameter, so it reads the one stored at HEAD. Outside an
        // execute call the slot is null and the value passes through unchanged.
        Entity entity = CURRENT_ENTITY.get();
        if (!(entity instanceof ServerPlayer sp)) {
            return value;
        }

        // A Maki player, a null rule key, the rule being off, or an error each leave the value
        // unchanged.
        if (isMaki(sp)) {
            return value;
        }

        try {
            GameRules.Key<GameRules.BooleanValue> rule = DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
            if (rule == null) {
                return value;
            }
            if (!sp.m_9236_().m_46469_().m_46207_(rule)) {
                return value;
            }
        } catch (Throwable ignored) {
            return value;
        }

        // ordinal = 1 targets the second Math.round(double) call in execute. An argument of 37.5
        // becomes 75.0 before rounding.
        return value * 2.0;
    }

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("TAIL"),
        remap = false
    )
    private static void jjaddon$applyCeEfficiency(
        Entity entity,
        boolean passive,
        boolean physical,
        double cost,
        double playerCT,
        double playerSelect,
        String name,
        CallbackInfo ci
    ) {
        // Unlike the round hook, this accepts any Player, client side included, but applies the
        // same Maki and game-rule gates.
        if (!(entity instanceof Player player)) {
            return;
        }

        if (isMaki(player)) {
            return;
        }

        try {
            GameRules.Key<GameRules.BooleanValue> rule = DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
            if (rule == null) {
                return;
            }
            if (!player.m_9236_().m_46469_().m_46207_(rule)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        // A one-element array lets the lambda pass the used count out. If the capability is absent
        // the count stays 0, which gives no bonus.
        double[] used = {0.0};
        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables cap = capability;
                used[0] = cap.PlayerTechniqueUsedNumber;
            });
        } catch (Throwable ignored) {
            return;
        }

        // A negative stored efficiency is treated as the neutral 1.0.
        double efficiency = PlayerPersistentData.getCeEfficiency(player);
        if (efficiency < 0.0D) {
            efficiency = 1.0D;
        }

        int difficulty = 0;
        try {
            // Difficulty is floored at 0, so the divisor below is at least 240000 × 10 =
            // 2,400,000.
            difficulty = Math.max(0, JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(player.m_9236_()));
        } catch (Throwable ignored) {}

        if (entity instanceof LivingEntity living) {
            MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            // The Sukuna effect fixes efficiency at the 2.0 ceiling. Otherwise the usage bonus is
            // added and the sum capped at 2.0: 1,200,000 uses at difficulty 0 give 1,200,000 /
            // 2,400,000 = 0.5, so a stored 1.0 becomes 1.5.
            if (sukuna != null && living.m_21023_(sukuna)) {
                efficiency = 2.0D;
            } else {
                double denom = 240000.0D * (10.0D + (double) difficulty);
                double bonus = denom > 0.0D ? (used[0] / denom) : 0.0D;
                efficiency = Math.min(2.0D, efficiency + bonus);
            }
        } else {
            double denom = 240000.0D * (10.0D + (double) difficulty);
            double bonus = denom > 0.0D ? (used[0] / denom) : 0.0D;
            efficiency = Math.min(2.0D, efficiency + bonus);
        }

        // A result of 0, from a stored 0 with no usage bonus, would divide by zero below, so it
        // becomes 1.0.
        if (efficiency <= 0.0D) {
            efficiency = 1.0D;
        }
        final double effFinal = efficiency;

        double zoneMult = 1.0D;
        try {
            if (entity instanceof LivingEntity living) {
                MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                if (zone != null && living.m_21023_(zone)) {
                    int amp = 0;
                    try {
                        MobEffectInstance inst = living.m_21124_(zone);
                        if (inst != null) {
                            amp = inst.m_19564_();
                        }
                    } catch (Throwable ignored) {}
                    // Zone adds a further divisor of 1.2 plus 0.1 per amplifier level: amplifier 0
                    // gives 1.2 and amplifier 2 gives 1.4. Without Zone, or if reading it fails,
                    // the divisor stays 1.0.
                    zoneMult = 1.2D + 0.1D * (double) amp;
                }
            }
        } catch (Throwable ignored) {}

        final double appliedDiv = zoneMult;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables cap = capability;
            // Both factors divide the cost already stored and the result is rounded: 120 / 1.5 /
            // 1.2 = 66.67, stored as 67.
            cap.PlayerSelectCurseTechniqueCost = Math.round(cap.PlayerSelectCurseTechniqueCost / effFinal / appliedDiv);
            if (player instanceof ServerPlayer sp) {
                cap.syncPlayerVariables(sp);
            }
        });

        // Off the client side, the game time of this adjustment is written into the player's
        // persistent data under JJA_CE_COST_ADJUSTED_TICK.
        if (!player.m_9236_().m_5776_()) {
            try {
                player.getPersistentData().m_128356_("JJA_CE_COST_ADJUSTED_TICK", player.m_9236_().m_46467_());
            } catch (Throwable ignored) {}
        }
    }

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("TAIL"),
        remap = false
    )
    private static void jjaddon$applySummonEnhancementCost(
        Entity entity,
        boolean passive,
        boolean physical,
        double cost,
        double playerCT,
        double playerSelect,
        String name,
        CallbackInfo ci
    ) {
        // Runs for every Player with no game-rule or technique check. The service applies its
        // surcharge to the cost already in the capability.
        if (!(entity instanceof Player player)) {
            return;
        }

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables cap = capability;
            SummonEnhancementService.applySurchargeToSelectedCost(player, cap);
            if (player instanceof ServerPlayer sp) {
                cap.syncPlayerVariables(sp);
            }
        });
    }

    private static boolean isMaki(Player player) {
        return TechniqueDecideProcedureHookService.isMaki(player);
    }

    // --------------------------------------------------------
    // INNER SERVICE
    // --------------------------------------------------------

    private static final class TechniqueDecideProcedureHookService {
        
        // Technique -1 in the active slot means Maki
        public static boolean isMaki(Player player) {
            // A -1 in the first slot counts even while the second slot is active. The second slot
            // counts only while SecondTechnique is set. An absent capability or any error gives
            // false.
            try {
                return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(capability -> {
                        JujutsucraftModVariables.PlayerVariables cap = capability;
                        return Double.compare(cap.PlayerCurseTechnique, -1.0D) == 0
                            || (cap.SecondTechnique && Double.compare(cap.PlayerCurseTechnique2, -1.0D) == 0);
                    })
                    .orElse(false);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
