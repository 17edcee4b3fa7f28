/*
 * Hooks the start and end of the simple-domain key-press procedure. At head it records on the
 * current thread whether the entity already had SIMPLE_DOMAIN and whether a server player is in
 * CREATIVE mode. At return it reads and clears those values, and counts a use in
 * PlayerPersistentData when the domain appeared during the call without FALLING_BLOSSOM_EMOTION.
 * It then marks the key as held for the active-tick hook. For a server player with SUKUNA_EFFECT
 * who still lacks the domain, it may apply the domain itself after cooldown checks and a
 * cursed-energy payment. The recorded flag is only meaningful when head runs before return on the
 * same thread.
 */
package com.dordalin.mixin.simpledomain;

import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeySimpleDomainOnKeyPressedProcedure.class, priority = 900)
public class KeySimpleDomainOnKeyPressedProcedureMixin {

    /**
     * Carries the head-time presence of SIMPLE_DOMAIN to the return hook of the same call; when
     * unset it reads as null, which the return hook treats as false through Boolean.TRUE.equals.
     */
    private static final ThreadLocal<Boolean> JJA_HAD_SIMPLE_DOMAIN_BEFORE =
            new ThreadLocal<>();

    /**
     * Holds the creative state captured at head until the return hook clears it.
     */
    private static final ThreadLocal<Boolean> JJA_WAS_CREATIVE =
            new ThreadLocal<>();

    @SuppressWarnings({"UnusedAssignment", "UnnecessaryInitializer"})
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        /* HAD SIMPLE DOMAIN BEFORE */
        try {
            boolean had = false;
            // Entities that are not living leave had at false.
            if (entity instanceof LivingEntity living) {
                var simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                var falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();

                if (simple != null)
                    had = living.m_21124_(simple) != null;

                if (falling != null && living.m_21124_(falling) != null) {
                    had = had;
                }
            }
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.set(had);
        } catch (Throwable ignored) {
            // Any failure records false, so the return hook treats the domain as newly gained.
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.set(false);
        }

        /*  Store creative state */
        try {
            boolean creative = false;
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                // Any failure in this check leaves creative false.
                try { if (player.f_8941_ != null) creative = player.f_8941_.m_9290_() == net.minecraft.world.level.GameType.CREATIVE; } catch (Throwable ignored2) {}
            }
            JJA_WAS_CREATIVE.set(creative);
        } catch (Throwable ignored) {
            JJA_WAS_CREATIVE.set(false);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$onReturn(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Declared outside the try so the Sukuna branch below can still use the head value after
        // the thread-local values are cleared in finally.
        boolean hadBefore = false;
        try {
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                var simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
                var falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();

                if (simple != null) {
                    boolean hasSimple = player.m_21124_(simple) != null;
                    boolean hasFalling = falling != null && player.m_21124_(falling) != null;

                    hadBefore = Boolean.TRUE.equals(JJA_HAD_SIMPLE_DOMAIN_BEFORE.get());
                    // Counts only a transition: the domain is present now, was absent at head, and
                    // FALLING_BLOSSOM_EMOTION is absent. If the domain was already active at head,
                    // nothing is added.
                    if (hasSimple && !hasFalling && !hadBefore) {
                        PlayerPersistentData.addSimpleDomainUsed(player, 1);
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs even when counting throws, so a later call on the same thread starts from an
            // unset value.
            JJA_HAD_SIMPLE_DOMAIN_BEFORE.remove();
            JJA_WAS_CREATIVE.remove();
        }
        try {
            // This return leaves the whole handler, so non-living entities also skip the Sukuna
            // branch.
            if (!(entity instanceof LivingEntity living)) return;

            var inst = living.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            var falling = living.m_21124_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get());

            // A counter of 0 makes the active-tick hook extend the domain on its very next tick,
            // because 0 falls on an extension interval.
            if (inst != null && falling == null && entity instanceof Player) {
                entity.getPersistentData().m_128379_("jja_simpleDomainKeyHeld", true);
                entity.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", 0.0);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) return;
            if (player.m_9236_().m_5776_()) return;

            // The rest is a fallback that applies the domain for players with SUKUNA_EFFECT when
            // the base procedure did not.
            var sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();

            if (sukuna == null) return;
            if (!player.m_21023_(sukuna)) return;

            var simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
            var falling = JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get();

            if (simple == null) return;
            // Each of these effects blocks the fallback: an existing domain,
            // FALLING_BLOSSOM_EMOTION, CURSED_TECHNIQUE or the simple-domain cooldown.
            if (player.m_21023_(simple)) return;
            if (falling != null && player.m_21023_(falling)) return;

            var cursedTechnique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();

            if (cursedTechnique != null && player.m_21023_(cursedTechnique)) return;

            var cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get();

            if (cooldown != null && player.m_21023_(cooldown)) return;
            if (!net.mcreator.jujutsucraft.procedures.LogicSimpleDomainProcedure.execute())
                return;
            // Without the capability, a fresh PlayerVariables is only read for the checks, and the
            // payment below uses ifPresent, so nothing is written.
            var vars = player.getCapability(
                            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());

            // The value must be strictly greater than 50; exactly 50 stops here.
            if (!(vars.PlayerCursePowerFormer > 50)) return;

            boolean creative = false;
            try { if (player.f_8941_ != null) creative = player.f_8941_.m_9290_() == net.minecraft.world.level.GameType.CREATIVE; } catch (Throwable ignored) {}

            double cost = 50;
            try {
                var sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();

                if (sixEyes != null && player.m_21023_(sixEyes)) {
                    int amp = 0;
                    try { var inst = player.m_21124_(sixEyes); amp = inst != null ? inst.m_19564_() : 0; } catch (Throwable ignored) {}

                    // Each SIX_EYES amplifier level halves the cost again. For example, amplifier
                    // 0 gives 25, amplifier 1 gives round(12.5) = 13, and amplifier 2 gives
                    // round(6.25) = 6.
                    cost = Math.round(cost * Math.pow(.5, amp + 1));
                }
            } catch (Throwable ignored) {
            }

            // Creative players skip both this check and the payment.
            if (!creative && vars.PlayerCursePower < cost) return;

            // Deduct
            if (!creative) {
                // The new value is computed from the amount read earlier, then written and synced
                // to the player through the capability.
                double newCur = vars.PlayerCursePower - cost;

                player.getCapability(
                                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(holder -> {
                            var cap = (net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables)
                                    holder;
                            cap.PlayerCursePower = newCur;
                            cap.syncPlayerVariables(player);
                        });
            }
            int strength = 1;
            // With strength 1 this is 120 ticks, the same cap the active-tick hook uses for
            // amplifier 1.
            int durationTicks = 100 + (strength * 20);

            player.m_7292_(new MobEffectInstance(simple, durationTicks, strength, true, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 30, false, false));

            try {
                // This branch needs the domain to be absent, so the earlier return-time count did
                // not fire, and each call counts at most once.
                if (!hadBefore) {
                    PlayerPersistentData.addSimpleDomainUsed(player, 1);
                }
            } catch (Throwable ignored) {
            }

            try {
                // Sets the same held marker as above, so the tick hook keeps extending the domain
                // that was just applied.
                player.getPersistentData().m_128379_("jja_simpleDomainKeyHeld", true);
                player.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", 0.0);
            }
            catch (Throwable ignored) {}

            try {
                // The animation has its own catch, so a failure here cannot skip the marker set
                // just before it.
                PlayAnimationProcedure.execute(world, player);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }
}
