/*
 * Reshapes what the Simple Domain key press does, using a HEAD hook that may cancel execute, a
 * RETURN hook that runs after an uncancelled execute, and two redirects inside execute. HEAD
 * records in a thread-local whether the entity already had the Simple Domain effect. RETURN reads
 * that value so that a use is counted only when this press newly turned the effect on. Each HEAD
 * path that cancels removes the value itself, because a cancelled execute never reaches RETURN.
 * Mastery checks and per-entity mode flags come from HollowWickerBasketService, and each step sits
 * in a catch-all block so that a failure here does not stop the original procedure.
 */
package com.dordalin.mixin.world.sd;

import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.sd.HollowWickerBasketService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicSimpleDomainProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A priority of 900 is lower than the Mixin default of 1000, so this mixin is applied ahead of
 * default-priority mixins on the same procedure class.
 */
@Mixin(value = KeySimpleDomainOnKeyPressedProcedure.class, priority = 900)
public class KeySimpleDomainOnKeyPressedProcedureMixin {

    /**
     * Carries the pre-press Simple Domain state from the HEAD hook to the RETURN hook within a
     * single execute call. Because it is thread-local, calls on different threads cannot see each
     * other's value.
     */
    private static final ThreadLocal<Boolean> JJA_HAD_SIMPLE_DOMAIN_BEFORE = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        try {
            // Hold state is set to true on every press before any other check. It therefore stays
            // set even when execute is later cancelled or a later step throws.
            HollowWickerBasketService.setSimpleDomainHoldState(entity, true);
        } catch (Throwable ignored) {
        }

        try {
            boolean had = false;
            if (entity instanceof LivingEntity le) {
                MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                if (simple != null) {
                    // had becomes true only for a living entity whose effect lookup returns an
                    // instance. A non-living entity, or a null registry entry, records false.
                    had = le.m_21124_(simple) != null;
                }
            }
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.set(had);
        } catch (Throwable ignored) {
            // If the lookup fails, false is recorded, so RETURN can still count a use when the
            // effect is active afterwards.
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.set(false);
        }

        try {
            if (!(entity instanceof LivingEntity living)) return;

            MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
            if (simple == null) return;

            // shiftDown and hasSimple are taken once here. All later branches use these snapshots,
            // even after the effect is removed further down.
            boolean shiftDown = entity.m_6144_();
            boolean hasSimple = living.m_21023_(simple);

            boolean useHwbMode = false;
            boolean hasSimpleDomainMastery = false;
            boolean hasHollowWickerBasketMastery = false;
            boolean hasFallingBlossomMastery = false;
            if (entity instanceof ServerPlayer sp) {
                hasSimpleDomainMastery = HollowWickerBasketService.hasSimpleDomainMastery(sp);
                hasHollowWickerBasketMastery = HollowWickerBasketService.hasHollowWickerBasketMastery(sp);
                hasFallingBlossomMastery = HollowWickerBasketService.hasFallingBlossomMastery(sp);
                // When exactly one of Simple Domain / Hollow Wicker Basket mastery is held,
                // sync the key's remembered variant to that mastery.
                if (hasSimpleDomainMastery != hasHollowWickerBasketMastery) {
                    // Example: a player with only Simple Domain mastery gets false, and one with
                    // only Hollow Wicker Basket mastery gets true. A player with both or neither
                    // keeps whatever variant was remembered before.
                    HollowWickerBasketService.setSimpleDomainKeyHwbSelected(entity, hasHollowWickerBasketMastery);
                }
            }
            if (entity instanceof Player) {
                // Non-player entities keep useHwbMode false, so an active-effect press replays the
                // Simple Domain animation for them.
                useHwbMode = HollowWickerBasketService.isSimpleDomainKeyHwbSelected(entity);
            }

            // If not currently active:
            // - without Simple Domain / HWB mastery, Falling Blossom mastery may take over the key press
            // - with Simple Domain / HWB mastery, the original procedure only runs while shifting
            if (!hasSimple && entity instanceof ServerPlayer sp) {
                // The first plain return below leaves execute free to run. Only a successful Falling
                // Blossom activation or an unshifted press with mastery cancels it.
                boolean hasSimpleDomainOrHwbMastery = hasSimpleDomainMastery || hasHollowWickerBasketMastery;
                if (!hasSimpleDomainOrHwbMastery) {
                    if (hasFallingBlossomMastery
                            && HollowWickerBasketService.activateFallingBlossomFromSimpleDomainKey(sp, world, x, y, z)) {
                        // The thread-local is removed before cancelling, because RETURN will not
                        // run to clear it.
                        JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
                        ci.cancel();
                        return;
                    }
                    // Reached when Falling Blossom mastery is missing or its activation reported
                    // failure. Execute then runs unchanged, and the recorded state is left in
                    // place for RETURN to read.
                    return;
                }

                // Simple Domain / HWB mastery: vanilla SD key only activates manually.
                if (!shiftDown) {
                    // An unshifted press by a player with either mastery and no active effect does
                    // nothing at all: the original procedure is skipped.
                    JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
                    ci.cancel();
                    return;
                }
            }

            // If domain-family effect not present, allow original procedure to run.
            if (!hasSimple) {
                // This point is reached by a non-ServerPlayer living entity without the effect, or
                // by a shifted ServerPlayer with mastery, so the original activation goes ahead.
                return;
            }

            // If already present:
            // - Shift: remove SD/HWB and switch to Falling Blossom while that mastery is held
            // - normal press: suppress the original toggle
            if (shiftDown) {
                living.m_21195_(simple); // remove SD/HWB
                // The effect is removed before the service state is cleared, so Falling Blossom
                // activation below starts with no Simple Domain effect and no leftover mode. The
                // activation result is not checked, so a failed activation leaves the entity with
                // neither effect.
                HollowWickerBasketService.clearState(entity);

                if (entity instanceof ServerPlayer sp && hasFallingBlossomMastery) {
                    HollowWickerBasketService.activateFallingBlossomFromSimpleDomainKey(sp, world, x, y, z);
                }

                JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
                ci.cancel();
                return;
            }

            // Normal press while active: keep the effect and the current
            // Simple Domain / HWB mode, and replay its animation.
            HollowWickerBasketService.setHollowWickerBasketMode(entity, useHwbMode);
            // The original toggle is cancelled below, so hold state and mode are re-applied here
            // instead.
            HollowWickerBasketService.setSimpleDomainHoldState(entity, true);
            if (useHwbMode) {
                HollowWickerBasketService.forceHollowWickerBasketAnimation(world, entity);
            } else {
                HollowWickerBasketService.forceSimpleDomainAnimation(world, entity);
            }

            JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
            ci.cancel();
        } catch (Throwable ignored) {
            // Never break activation because of this mixin.
        }
    }

    /**
     * Runs at each return of an execute call that HEAD did not cancel. Four independent try blocks
     * run in order: use counting, re-asserting hold state, the automatic switch to Hollow Wicker
     * Basket, and the direct Sukuna activation. A failure in one does not stop the others.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$onReturn(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        boolean hadBefore = false;
        try {
            if (entity instanceof ServerPlayer player) {
                MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                MobEffect falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();
                if (simple != null) {
                    boolean hasSimple = player.m_21124_(simple) != null;
                    boolean hasFalling = falling != null && player.m_21124_(falling) != null;
                    // hadBefore is also read by the Sukuna block further down. It stays false for
                    // non-ServerPlayer entities, when the Simple Domain registry entry is null, or
                    // when nothing was recorded.
                    hadBefore = Boolean.TRUE.equals(JJA_HAD_SIMPLE_DOMAIN_BEFORE.get());
                    // Count a use only when this press newly activated Simple Domain.
                    if (hasSimple && !hasFalling && !hadBefore) {
                        // Example: a press that turns the effect on from off counts 1. A press
                        // that found the effect already active does not count, and neither does a
                        // press that ends with Falling Blossom active.
                        PlayerPersistentData.addSimpleDomainUsed(player, 1);
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The finally block clears the value even after an exception, so a later execute on
            // this thread cannot read a stale state.
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
        }

        try {
            // Only the server side changes hold state here.
            if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_()) {
                MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                MobEffect falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();
                boolean hasSimple = simple != null && living.m_21023_(simple);
                boolean hasFalling = falling != null && living.m_21023_(falling);
                if (hasSimple && !hasFalling) {
                    // Hold state is set again whenever the press leaves Simple Domain active
                    // without Falling Blossom. It goes back to false only through the key-release
                    // mixin.
                    HollowWickerBasketService.setSimpleDomainHoldState(entity, true);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // This runs for every entity type, after hold state has been settled, and the service
            // decides whether anything applies.
            HollowWickerBasketService.autoSwitchToHwbIfApplicable(world, entity);
        } catch (Throwable ignored) {
        }

        // With the Sukuna effect, apply Simple Domain directly when the original
        // procedure did not, charging cursed energy outside creative mode.
        try {
            if (entity instanceof ServerPlayer player && !player.m_9236_().m_5776_()) {
                MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
                if (sukuna != null && player.m_21023_(sukuna)) {
                    MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                    MobEffect falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();
                    MobEffect cursedTechnique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
                    MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get();
                    // All conditions must hold: Simple Domain is registered and not active,
                    // Falling Blossom, cursed technique and cooldown are all absent, and
                    // LogicSimpleDomainProcedure allows it. A null registry entry for Falling
                    // Blossom, cursed technique or cooldown counts as absent.
                    boolean canApply = simple != null && !player.m_21023_(simple)
                            && (falling == null || !player.m_21023_(falling))
                            && (cursedTechnique == null || !player.m_21023_(cursedTechnique))
                            && (cooldown == null || !player.m_21023_(cooldown))
                            && LogicSimpleDomainProcedure.execute();
                    if (canApply) {
                        JujutsucraftModVariables.PlayerVariables vars = player
                                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .orElse(new JujutsucraftModVariables.PlayerVariables());
                        // The comparison is strict. For example, a PlayerCursePowerFormer of
                        // exactly 50.0 blocks activation, while 50.5 passes on to the cost check.
                        if (vars.PlayerCursePowerFormer > 50.0) {
                            boolean creative = false;
                            try {
                                if (player.f_8941_ != null) {
                                    creative = player.f_8941_.m_9290_() == GameType.CREATIVE;
                                }
                            } catch (Throwable ignored) {
                            }
                            double cost = 50.0;
                            // Creative mode skips both the balance check and the charge. Otherwise
                            // PlayerCursePower must be at least 50, so a value of exactly 50 is
                            // enough.
                            if (creative || vars.PlayerCursePower >= cost) {
                                if (!creative) {
                                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                            .ifPresent(cap -> {
                                                // The cost is subtracted from PlayerCursePowerChange
                                                // rather than from PlayerCursePower, and the change
                                                // is then synced to the client.
                                                cap.PlayerCursePowerChange -= cost;
                                                cap.syncPlayerVariables(player);
                                            });
                                }
                                int strength = 1;
                                // durationTicks = 100 + 1 * 20 = 120 ticks, applied with amplifier
                                // 1 and both boolean flags true. A 20-tick effect at amplifier 30
                                // follows it.
                                int durationTicks = 100 + strength * 20;
                                player.m_7292_(new MobEffectInstance(simple, durationTicks, strength, true, true));
                                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 30, false, false));
                                try {
                                    // Simple Domain was absent a moment ago, so this counts the
                                    // use unless HEAD had recorded the effect as present.
                                    if (!hadBefore) {
                                        PlayerPersistentData.addSimpleDomainUsed(player, 1);
                                    }
                                } catch (Throwable ignored) {
                                }
                                try {
                                    PlayAnimationProcedure.execute(world, player);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    // The automatic switch runs again here because it ran earlier,
                                    // before this effect existed.
                                    HollowWickerBasketService.autoSwitchToHwbIfApplicable(world, player);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lets Hollow Wicker Basket mastery satisfy the second advancement
     * completion check in upstream execute().
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/advancements/AdvancementProgress;m_8193_()Z",
                    ordinal = 1
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$allowHwbMasteryForSimpleDomainHostCheck(
            AdvancementProgress progress,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // With ordinal 1, only the second call to this progress method in execute is redirected,
        // and require = 0 lets the mixin load even if no such call is found. Example: finished
        // progress returns true. Unfinished progress returns true for a ServerPlayer with Hollow
        // Wicker Basket mastery and false for anything else. A null progress counts as unfinished.
        boolean done = progress != null && progress.m_8193_();
        if (done) return true;
        // Treat HWB mastery as satisfying this check.
        if (entity instanceof ServerPlayer sp) {
            return HollowWickerBasketService.hasHollowWickerBasketMastery(sp);
        }
        return false;
    }

    /**
     * Replace the Simple Domain activation / switch message so it
     * reflects the mode currently selected, as resolved by the HWB service.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;m_5661_(Lnet/minecraft/network/chat/Component;Z)V"
            ),
            require = 0,
            remap = false
    )
    private static void jja$replaceSimpleDomainActivationMessage(
            Player player,
            Component message,
            boolean actionBar,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // The original message is the default, so unmatched text or any failure passes through
        // unchanged.
        Component out = message;
        try {
            if (entity instanceof Player && message != null) {
                String s = message.getString();
                // Matching is done on the rendered text: the English label, a second literal, or
                // the raw effect key. Any other message sent from execute is left alone.
                if (s.contains("Simple Domain")
                        || s.contains("\u7c21\u6613\u9818\u57df")
                        || s.contains("effect.simple_domain")) {
                    // The label follows isSimpleDomainSelfOnlyMode, not the key-variant flag that
                    // HEAD reads.
                    boolean useHwbMode = HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity);
                    out = HollowWickerBasketService.resolveSimpleDomainModeLabel(useHwbMode);
                }
            }
        } catch (Throwable ignored) {
        }
        // The message is always sent, with the original action-bar flag, so a message still goes
        // out even when the replacement step fails.
        player.m_5661_(out, actionBar);
    }
}
