/*
 * Runs a hold-to-charge action each player tick, using two flags and a counter stored in the
 * player's persistent NBT. While PRESS_BRAIN_DESTRUCTION is set, the counter rises by one per
 * tick, or two under ZONE, and an action-bar string shows the remaining charge. At 20 the UNSTABLE
 * effect is removed, BRAIN_DAMAGE is applied or raised, a sound plays, and all three tags are
 * cleared. Cursed spirits, a disabled config, lacking both the Sukuna effect and the advancement,
 * or lacking UNSTABLE cut the process short. The blocked-message flag limits each refusal message
 * to one per press.
 */
package com.dordalin.entity.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Brain Destruction Service - Business logic for the "Brain Destruction" (Reverse Cursed
 * Technique) long-press mechanic.
 */
public final class BrainDestructionService {
    /**
     * Set after a refusal message is sent so it is not repeated every tick; it is cleared when the
     * press ends or completes.
     */
    private static final String PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN = "PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN";

    private BrainDestructionService() {
    }

    /**
     * Per-player server tick handler for processing and clearing the RCT Brain
     * Destruction timers.
     */
    public static void onPlayerTick(Player player) {
        if (player == null)
            return;
        if (player.m_9236_().m_5776_())
            return;

        // Missing keys read as false or 0.0, so a fresh player starts idle with no charge.
        CompoundTag tag = player.getPersistentData();
        boolean pressed = tag.m_128471_("PRESS_BRAIN_DESTRUCTION");
        boolean blockedMsgShown = tag.m_128471_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN);
        double cnt = tag.m_128459_("cnt_brain_destruction");

        // Cursed spirits cannot use Brain Destruction: clear any pending press and notify.
        if (PlayerPersistentData.isCursedSpirit(player)) {
            // Clearing the pressed flag here means the dont_use message goes out once, not on
            // every tick.
            if (pressed) {
                tag.m_128379_("PRESS_BRAIN_DESTRUCTION", false);
                tag.m_128347_("cnt_brain_destruction", 0.0D);
                tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, false);
                try {
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"));
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        // Disabled in config: clear any pending press.
        try {
            if (!DordaLinConfigs.isBrainDestructionEnabled()) {
                if (pressed) {
                    tag.m_128379_("PRESS_BRAIN_DESTRUCTION", false);
                    tag.m_128347_("cnt_brain_destruction", 0.0D);
                    tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, false);
                }
                return;
            }
        } catch (Throwable ignored) {
        }

        // Not pressed: reset the charge and the blocked-message flag.
        if (!pressed) {
            // Writes only when there is something to reset, leaving idle ticks without tag
            // changes.
            if (cnt > 0.0D)
                tag.m_128347_("cnt_brain_destruction", 0.0D);
            if (blockedMsgShown)
                tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, false);
            return;
        }

        // Requires the Sukuna effect or the addon's brain destruction advancement.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            boolean hasSukunaEffect = false;
            try {
                net.minecraft.world.effect.MobEffect sukuna = net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.SUKUNA_EFFECT
                        .get();
                hasSukunaEffect = sukuna != null && ((LivingEntity) player).m_21023_(sukuna);
            } catch (Throwable ignored) {
            }
            if (!hasSukunaEffect && !hasAddonAdvancement(sp, "rct_brain_destruction")) {
                if (!blockedMsgShown) {
                    try {
                        sp.m_213846_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.not_mastered"));
                    } catch (Throwable ignored) {
                    }
                    tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, true);
                }
                tag.m_128347_("cnt_brain_destruction", 0.0D);
                return;
            }
        }

        // increment charge (ZONE doubles rate)
        int inc = 1;
        LivingEntity liv = player;
        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            if (zone != null && liv.m_21023_(zone))
                inc = 2;
        } catch (Throwable ignored) {
        }
        // Re-reading after the write keeps cnt equal to the stored value. Under ZONE the threshold
        // of 20 is reached in 10 ticks instead of 20.
        tag.m_128347_("cnt_brain_destruction", cnt + inc);
        cnt = tag.m_128459_("cnt_brain_destruction");

        // Brain Destruction requires the UNSTABLE effect
        MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
        MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        boolean hasUnstable = false;
        try {
            hasUnstable = unstable != null && liv.m_21023_(unstable);
        } catch (Throwable ignored) {
        }
        boolean hasBrain = false;
        int existingBrainAmp = 0;
        try {
            if (brain != null) {
                hasBrain = liv.m_21023_(brain);
                if (hasBrain) {
                    MobEffectInstance inst = liv.m_21124_(brain);
                    existingBrainAmp = inst != null ? inst.m_19564_() : 0;
                }
            }
        } catch (Throwable ignored) {
        }

        // The increment above has already happened, so without UNSTABLE the counter keeps rising
        // while held, but the completion branch below is not reached.
        if (!hasUnstable) {
            if (!blockedMsgShown) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"));
                tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, true);
            }
            return;
        }

        // build action-bar charge string for non-spectator players
        String base = net.minecraft.network.chat.Component.m_237115_("jujutsu.message.long_press").getString();
        // The bar shrinks as charge grows: cnt 1 gives round(4.75) = 5 squares on each side, cnt
        // 10 gives round(2.5) = 3, and cnt 20 gives 0. Past 20 power is negative and the loop adds
        // nothing.
        int power = (int) Math.round((20.0D - cnt) * 0.25D);
        String str = base;
        for (int i = 0; i < power; i++) {
            str = "\u25a0" + str + "\u25a0";
        }
        // Spectators receive no action-bar update.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && !sp.m_5833_()) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(str), true);
        }

        // After threshold, apply effect and cleanup
        if (cnt >= 20.0D) {
            // clear action bar for non-spectator players
            if (player instanceof net.minecraft.server.level.ServerPlayer spClear && !spClear.m_5833_()) {
                // An empty action-bar message replaces the charge string once the action fires.
                spClear.m_5661_(net.minecraft.network.chat.Component.m_237113_(""), true);
            }

            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                Level world = serverPlayer.m_9236_();
                double x = player.m_20185_();
                double y = player.m_20188_();
                double z = player.m_20189_();
                try {
                    if (unstable != null && liv.m_21023_(unstable))
                        liv.m_21195_(unstable);

                    // With no BRAIN_DAMAGE present, amplifier 0 is applied for 1800 ticks. An
                    // existing amplifier n is replaced with n+1 only while n+1 < 4, so at
                    // amplifier 3 nothing new is applied and the old instance keeps running.
                    if (brain != null) {
                        final int duration = 1800;
                        int amp = 0;
                        if (hasBrain) {
                            int nextAmp = existingBrainAmp + 1;
                            if (nextAmp < 4) {
                                amp = nextAmp;
                                liv.m_7292_(new MobEffectInstance(brain, duration, amp, false, false));
                            }
                        } else {
                            liv.m_7292_(new MobEffectInstance(brain, duration, amp, false, false));
                        }
                    }

                    // The jujutsucraft:crush sound is looked up in the registry and skipped when
                    // it is not registered.
                    if (world instanceof net.minecraft.server.level.ServerLevel level) {
                        net.minecraft.sounds.SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(
                                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "crush"));
                        if (s != null)
                            level.m_6263_(null, x, y, z, s, net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.1F);
                    }
                } catch (RuntimeException e) {
                    // Debug logging records the full stack trace; otherwise only the exception
                    // class name is logged as a warning.
                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                        DordaLinConstants.LOGGER.debug("BrainDestructionService: execution failed", e);
                    else
                        DordaLinConstants.LOGGER.warn("BrainDestructionService: execution failed: {}",
                                e.getClass().getSimpleName());
                }
            }

            // cleanup and clear the pressed flag so we don't re-run
            tag.m_128347_("cnt_brain_destruction", 0.0D);
            // Clearing the pressed flag sends the next tick down the not-pressed path instead of
            // completing again.
            tag.m_128379_("PRESS_BRAIN_DESTRUCTION", false);
            tag.m_128379_(PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN, false);
        }
    }

    /**
     * Checks whether the player has completed the given advancement in the addon namespace.
     */
    private static boolean hasAddonAdvancement(net.minecraft.server.level.ServerPlayer player, String path) {
        // Looks up the advancement dordalin:<path> and reports whether the player has completed
        // it. A missing server, a missing advancement or any error counts as not earned.
        try {
            if (player == null || player.m_20194_() == null)
                return false;
            net.minecraft.advancements.Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", path));
            if (adv == null)
                return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
