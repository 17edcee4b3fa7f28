/*
 * Delays a shadow cooldown effect. schedule stores a delay and a duration in the player's
 * persistent data, and each onPlayerTick call counts the delay down by one. When it reaches zero,
 * both tags are cleared and the cooldown effect is applied for the stored duration, unless the
 * player has the domain expansion effect at that moment, in which case it is dropped.
 */
package com.dordalin.entity.shadow;

import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public final class ShadowCooldownService {
    private static final String TAG_DELAY = "JJA_SHADOW_CD_DELAY";
    private static final String TAG_DURATION = "JJA_SHADOW_CD_DURATION";

    private ShadowCooldownService() {}

    public static void onPlayerTick(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;

        int delay;
        int duration;
        try {
            delay = player.getPersistentData().m_128451_(TAG_DELAY);
            duration = player.getPersistentData().m_128451_(TAG_DURATION);
        } catch (Throwable t) {
            return;
        }

        // A missing delay tag reads as 0 and ends the call here.
        if (delay <= 0) return;
        delay--;
        try {
            player.getPersistentData().m_128405_(TAG_DELAY, delay);
        } catch (Throwable ignored) {
        }

        // Example: after schedule(player, 3, 200), successive calls store 2, 1 and then 0, and the
        // third call goes on to apply a 200-tick cooldown.
        if (delay > 0) return;

        try {
            player.getPersistentData().m_128405_(TAG_DELAY, 0);
            player.getPersistentData().m_128405_(TAG_DURATION, 0);
        } catch (Throwable ignored) {
        }

        if (duration <= 0) return;

        try {
            MobEffect domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            if (domainExpansion != null && player.m_21023_(domainExpansion)) {
                // The tags are already cleared at this point, so a cooldown skipped here is not
                // retried.
                return;
            }
        } catch (Throwable ignored) {
        }

        MobEffect cooldownShadow = DordaLinModMobEffects.COOLDOWN_TIME_SHADOW.get();
        if (cooldownShadow == null) return;

        try {
            player.m_7292_(new MobEffectInstance(cooldownShadow, duration, 0, false, false, false));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Overwrites any pending schedule. A zero or negative delay or duration leaves the stored tags
     * untouched.
     */
    public static void schedule(ServerPlayer player, int delayTicks, int durationTicks) {
        if (player == null) return;
        if (delayTicks <= 0 || durationTicks <= 0) return;
        try {
            player.getPersistentData().m_128405_(TAG_DELAY, delayTicks);
            player.getPersistentData().m_128405_(TAG_DURATION, durationTicks);
        } catch (Throwable ignored) {
        }
    }
}
