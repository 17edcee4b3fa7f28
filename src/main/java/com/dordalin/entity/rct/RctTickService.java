/*
 * Runs on each server player tick to keep reverse cursed technique behaviour going. It shortens
 * brain damage duration while RCT is active and, when auto-RCT is on, starts or stops the RCT
 * effect. The downed state from ReviveService is read once and passed to both steps. A downed
 * player can still get brain regeneration through PRESS_M but never auto-starts RCT. Auto-start
 * needs a reason to heal (missing health, allowed brain healing, a valid output target nearby, or
 * the jackpot effect), curse power above 50, and no RCT effect already present.
 */
package com.dordalin.entity.rct;

import com.dordalin.entity.capability.DordaLinVariables;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.AdvancementCacheService;
import com.dordalin.system.util.BestEffortExecutor;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class RctTickService {

    /**
     * RctEligibilityService checks this entity type tag to decide whether the player may direct
     * output at others.
     */
    private static final TagKey<EntityType<?>> RCT_OUTPUT_TAG = TagKey.m_203882_(
            Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "can_use_reverse_cursed_technique_output")
    );

    private RctTickService() {

    }

    public static void onPlayerTick(ServerPlayer player) {
        if (player == null) {
            return;
        }

        boolean downed = ReviveService.isDowned(player);

        handleBrainRegenerationDuration(player, downed);
        handleAutoRct(player, downed);
    }


    /**
     * Brain damage duration is reduced when PRESS_M is set, or when auto-RCT is on and the player
     * is not downed. The whole step is skipped if the feature is disabled in config.
     */
    private static void handleBrainRegenerationDuration(ServerPlayer player, boolean downed) {
        BestEffortExecutor.run(() -> {
            if (!DordaLinConfigs.isBrainRegenerationEnabled()) {
                return;
            }

            boolean pressM = player.getPersistentData().m_128471_("PRESS_M");
            boolean autoRct = PlayerPersistentData.getAutoRCT(player);
            if (!pressM && !(autoRct && !downed)) {
                return;
            }

            RctBrainDamageService.reduceBrainDamageDurationDuringRct(player);
        }, "RctTickService: handleBrainRegenerationDuration (best-effort)");
    }

    private static void handleAutoRct(ServerPlayer player, boolean downed) {

        if (downed) {
            return;
        }
        player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(variables -> {
                    var cap = variables;
                    if (!cap.autoRCT) {
                        return;
                    }

                    boolean brainHealingAllowedAtFullHp = isBrainHealingAllowedAtFullHp(player);
                    boolean outputTargetInRange = hasRctOutputTargetInRange(player);

                    MobEffect jackpotMain = JujutsucraftModMobEffects.JACKPOT.get();
                    MobEffect rctEffect = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();

                    // Any one condition is enough. Otherwise the RCT effect is removed, so it does
                    // not keep running when nothing calls for it.
                    boolean shouldAutoRunRct =
                            player.m_21223_() < player.m_21233_()
                            || brainHealingAllowedAtFullHp
                            || outputTargetInRange
                            || (jackpotMain != null && player.m_21023_(jackpotMain));
                    if (!shouldAutoRunRct) {
                        if (rctEffect != null && player.m_21023_(rctEffect)) {
                            player.m_21195_(rctEffect);
                        }
                        return;
                    }


                    // A failing curse power check may also switch auto-RCT off entirely.
                    if (!checkCursePowerForAutoRct(player, cap)) {
                        return;
                    }


                    // If the effect is already present, RCT is running, so the key procedure is
                    // not triggered again on every tick.
                    if (rctEffect == null || player.m_21023_(rctEffect)) {
                        return;
                    }

                    // The caller flag is set only around the procedure call. It is removed in
                    // finally even when the procedure throws, so it is not left set after this
                    // call.
                    try {
                        MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.set(true);
                        KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(player);
                    } catch (Throwable t) {
                        DordaLinConstants.LOGGER.warn("Failed to start AutoRCT", t);
                    } finally {
                        MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.remove();
                    }
                });
    }

    /**
     * Checks the config, the player's own toggle, then the relevant effect (UNSTABLE for cursed
     * spirits, BRAIN_DAMAGE otherwise) and two advancements. The final expression also requires
     * the player not to be a cursed spirit. Any thrown error gives false.
     */
    private static boolean isBrainHealingAllowedAtFullHp(ServerPlayer player) {
        try {
            if (!DordaLinConfigs.isBrainRegenerationEnabled()
                    || !PlayerPersistentData.getBrainRegenerationEnabled(player)) {
                return false;
            }

            boolean isCursedSpirit = PlayerPersistentData.isCursedSpirit(player);
            MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();

            boolean relevantEffectPresent = isCursedSpirit
                    ? (unstable != null && player.m_21023_(unstable))
                    : (brain != null && player.m_21023_(brain));

            if (!relevantEffectPresent) {
                return false;
            }

            return !isCursedSpirit
                    && hasAdvancement(player, "dordalin", "rct_brain_regeneration")
                    && hasAdvancement(player, "jujutsucraft", "reverse_cursed_technique_2");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * At 50 curse power or below, auto-RCT is switched off in both the capability and persistent
     * data, PRESS_M is cleared and the RCT effect is removed, and the method returns false. A
     * missing capability falls back to a newly constructed PlayerVariables. A thrown error returns
     * true, so auto-RCT proceeds.
     */
    private static boolean checkCursePowerForAutoRct(ServerPlayer player, DordaLinVariables.PlayerVariables cap) {
        try {
            var pv = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            if (pv.PlayerCursePower <= 50.0) {
                cap.autoRCT = false;
                PlayerPersistentData.setAutoRCT(player, false);
                player.getPersistentData().m_128379_("PRESS_M", false);

                MobEffect rctEffect = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
                if (rctEffect != null && player.m_21023_(rctEffect)) {
                    player.m_21195_(rctEffect);
                }
                return false;
            }

            return pv.PlayerCursePower > 0.0;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        return AdvancementCacheService.hasAdvancement(player, namespace, path);
    }

    private static boolean hasRctOutputTargetInRange(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        try {
            if (!RctEligibilityService.isEligibleForOutputTag(player, RCT_OUTPUT_TAG)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        // The player's m_20205_ value serves as the reach; a non-finite or non-positive value
        // finds nothing.
        double range = player.m_20205_();
        if (!Double.isFinite(range) || range <= 0.0) {
            return false;
        }

        // Casts from the eye along the look direction for that reach, stopping at block outlines
        // and ignoring fluids.
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(range));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));

        Vec3 center = new Vec3(hit.m_82425_().m_123341_(), hit.m_82425_().m_123342_(), hit.m_82425_().m_123343_());
        // The box is centred on the hit block position and grown by 1.5 times the reach; a reach
        // of 2.0 grows it by 3.0.
        AABB box = new AABB(center, center).m_82400_(range * 3.0 / 2.0);

        for (Entity candidate : player.m_9236_().m_6443_(Entity.class, box, e -> true)) {
            if (candidate == player || !(candidate instanceof LivingEntity target)) {
                continue;
            }

            boolean targetCursed = false;
            try {
                targetCursed = target.getPersistentData().m_128471_("CursedSpirit");
            } catch (Throwable ignored) {

            }

            boolean logicAttack;
            try {
                logicAttack = LogicAttackProcedure.execute(player.m_9236_(), player, target);
            } catch (Throwable ignored) {
                logicAttack = false;
            }

            // A CursedSpirit target qualifies only when LogicAttackProcedure reports an attack,
            // and any other target only when it does not. Errors count as not cursed and no
            // attack.
            boolean valid = logicAttack ? targetCursed : !targetCursed;
            if (!valid) {
                continue;
            }
            // A qualifying cursed spirit always counts, while an ordinary target counts only when
            // it is below maximum health.
            if (targetCursed || target.m_21223_() < target.m_21233_()) {
                return true;
            }
        }

        return false;
    }
}
