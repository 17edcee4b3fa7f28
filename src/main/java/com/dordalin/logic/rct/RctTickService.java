/*
 * Runs two reverse cursed technique steps for one server player, both of them skipped or limited
 * while the player is downed. First it shortens brain damage duration while RCT is active, either
 * through PRESS_M or through auto-RCT. Then, if auto-RCT is on and the player needs healing, it
 * starts RCT by calling the jujutsucraft key-press procedure. A thread-local CallerContext flag
 * marks that call as coming from auto-RCT. Curse power of 50 or less switches auto-RCT off
 * everywhere it is stored.
 */
package com.dordalin.logic.rct;

import com.dordalin.capabilities.DordaLinVariables;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.logic.revive.ReviveService;
import com.dordalin.util.AdvancementCacheService;
import com.dordalin.util.CallerContext;
import com.dordalin.util.PlayerPersistentData;
import com.dordalin.util.Safe;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

public final class RctTickService {

    private RctTickService() {
    }

    public static void onPlayerTick(ServerPlayer player) {
        if (player == null)return;
        boolean downed = ReviveService.isDowned(player);
        // The downed state is read once and passed to both steps so they agree within one tick.
        handleBrainRegenerationDuration(player, downed);
        handleAutoRct(player, downed);
    }

    private static void handleBrainRegenerationDuration(ServerPlayer player, boolean downed) {
        Safe.run(() -> {
            if (!DordaLinConfigs.isBrainRegenerationEnabled())return;
            boolean pressM = player.getPersistentData().m_128471_("PRESS_M");
            boolean autoRct = PlayerPersistentData.getAutoRCT(player);
            // Manual PRESS_M counts even while downed, whereas auto-RCT counts only when the
            // player is not downed.
            if (pressM || (autoRct && !downed))RctBrainDamageService.reduceBrainDamageDurationDuringRct(player);
        }, "RctTickService: handleBrainRegenerationDuration (best-effort)");
    }

    private static void handleAutoRct(ServerPlayer player, boolean downed) {
        // Downed players never have RCT started automatically.
        if (downed)return;
        player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            DordaLinVariables.PlayerVariables cap = variables;
            if (!cap.autoRCT) return;
            boolean brainHealingAllowedAtFullHp = isBrainHealingAllowedAtFullHp(player);
            MobEffect jackpotMain = JujutsucraftModMobEffects.JACKPOT.get();
            // Starting needs at least one reason: health below maximum, brain healing allowed at
            // full health, or an active JACKPOT effect.
            if (player.m_21223_() < player.m_21233_() || brainHealingAllowedAtFullHp || 
                    (jackpotMain != null && player.m_21023_(jackpotMain))) {
                // This check can switch auto-RCT off and strip the effect, and it stops the start
                // when it does.
                if (!checkCursePowerForAutoRct(player, cap)) return;
                MobEffect rctEffect = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
                // Nothing is triggered while the effect is already active, so the procedure is not
                // called again every tick.
                if (rctEffect != null && !player.m_21023_(rctEffect)) {
                    try {
                        // The flag is set just before the call and removed in finally, so it
                        // cannot leak into later calls on this thread even if the procedure
                        // throws.
                        CallerContext.KEYREVERSE_FROM_AUTO_RCT.set(true);
                        KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(player);
                    } catch (Throwable t) {
                        DordaLinConstants.LOGGER.warn("Failed to start AutoRCT", t);
                    } finally {
                        CallerContext.KEYREVERSE_FROM_AUTO_RCT.remove();
                    }
                }
            }
        });
    }

    private static boolean isBrainHealingAllowedAtFullHp(ServerPlayer player) {
        try {
            if (!DordaLinConfigs.isBrainRegenerationEnabled() || 
                    !PlayerPersistentData.getBrainRegenerationEnabled(player)) {
                return false;
            }
            boolean isCursedSpirit = PlayerPersistentData.isCursedSpirit(player);
            MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
            boolean relevantEffectPresent = isCursedSpirit ? 
                    (unstable != null && player.m_21023_(unstable)) : 
                    (brain != null && player.m_21023_(brain));
            // Cursed spirits always get false here, so only a non-spirit player who has
            // BRAIN_DAMAGE and both advancements qualifies.
            if (!relevantEffectPresent || isCursedSpirit)return false;
            return hasAdvancement(player, "dordalin", "rct_brain_regeneration") &&
                   hasAdvancement(player, "jujutsucraft", "reverse_cursed_technique_2");
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean checkCursePowerForAutoRct(ServerPlayer player, DordaLinVariables.PlayerVariables cap) {
        try {
            JujutsucraftModVariables.PlayerVariables pv = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Example: a curse power of 50 turns off the capability flag, the persistent flag and
            // PRESS_M, removes an active RCT effect and blocks the start. A curse power of 51 lets
            // it proceed.
            if (pv.PlayerCursePower <= 50) {
                cap.autoRCT = false;
                PlayerPersistentData.setAutoRCT(player, false);
                player.getPersistentData().m_128379_("PRESS_M", false);
                MobEffect rctEffect = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
                if (rctEffect != null && player.m_21023_(rctEffect)) {
                    player.m_21195_(rctEffect);
                }
                return false;
            }
            return pv.PlayerCursePower > 0;
        } catch (Throwable ignored) {
            // A failure here lets auto-RCT go ahead rather than block it.
            return true;
        }
    }

    private static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        return AdvancementCacheService.hasAdvancement(player, namespace, path);
    }
}
