/*
 * Replaces the Infinity cast for players that GojoSixEyesService reports as Gojo without Six Eyes,
 * and awards the skill_infinity advancement to Gojo players. For those players the HEAD hook
 * either refuses the cast when brain damage is at amplifier 3 or above, or forces the persistent
 * "infinity" flag on, and in both cases it cancels execute. A cancel at HEAD returns before the
 * method's end, so the TAIL hook never sees these casts and the HEAD path awards the advancement
 * itself. Both hooks share awardInfinitySkillAdvancement.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.technique.TechniqueRoleService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.InfinityProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gojo Infinity hold logic.
 */
@Mixin(value = InfinityProcedure.class, remap = false)
public class InfinityProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dordalin$holdInfinityForNoSixEyesGojo(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        // Any other entity or player returns here, and the original execute runs unchanged.
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) return;

        // Disabled when:
        // - brain damage amplifier >= III (amp >= 3)
        if (hasBrainDamageAmplifierAtLeast(player, 3)) {
            // The message is sent only on the server side, and the true flag puts it in the action
            // bar rather than in chat.
            if (!player.m_9236_().m_5776_()) {
                player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
            }
            // Cancelling skips the original procedure, so this cast does nothing except show the
            // message.
            ci.cancel();
            return;
        }

        // Force hold ON.
        entity.getPersistentData().m_128379_("infinity", true);
        // Together with the line above, every cast leaves infinity true instead of toggling it,
        // and resets skill to 0.
        entity.getPersistentData().m_128347_("skill", 0.0);

        // Best-effort advancement trigger.
        awardInfinitySkillAdvancement(player);

        // The chat line reads the flag back just after forcing it, so it always ends in ": true"
        // after the translated technique name.
        if (!player.m_9236_().m_5776_()) {
            player.m_5661_(
                    Component.m_237113_(
                            Component.m_237115_("jujutsu.technique.infinity").getString() + ": " +
                                    entity.getPersistentData().m_128471_("infinity")
                    ),
                    false
            );
        }
        // Cancelling keeps the original execute from running, so only the state forced above
        // applies.
        ci.cancel();
    }

    /**
     * Runs only when execute reaches its end without a cancel, and only for server players that
     * TechniqueRoleService treats as Gojo.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void dordalin$awardInfinitySkillForGojo(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!TechniqueRoleService.isGojo(player)) return;
        awardInfinitySkillAdvancement(player);
    }

    /**
     * Returns false when the effect is not registered, when the player lacks it, or when any
     * lookup throws, so a failure never blocks Infinity. The amplifier is compared directly:
     * amplifier 2 against minAmplifier 3 gives false.
     */
    private static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
        try {
            MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            if (brainDamage == null) return false;
            MobEffectInstance inst = player.m_21124_(brainDamage);
            return inst != null && inst.m_19564_() >= minAmplifier;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Players that are not ServerPlayer are ignored, and any exception is swallowed so that a
     * missing advancement cannot break the cast.
     */
    private static void awardInfinitySkillAdvancement(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            Advancement adv = sp.f_8924_.m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_infinity"));
            if (adv == null) return;

            AdvancementProgress prog = sp.m_8960_().m_135996_(adv);
            // An advancement that is already complete is left alone.
            if (prog.m_8193_()) return;
            // Awarding each remaining criterion fills in all of them, which completes the
            // advancement.
            for (String crit : prog.m_8219_()) {
                sp.m_8960_().m_135988_(adv, crit);
            }
        } catch (Throwable ignored) {
            // non-fatal
        }
    }
}
