/*
 * Drives the hold-to-charge flow for a curtain on each server player tick. While a persistent-data
 * press flag is set, a tick counter grows, the player is slowed, and action-bar progress or chat
 * chant lines are shown. The same counter either deploys a new curtain or, when the player is
 * already the caster of the active curtain in this level, counts toward removal by taking away the
 * curtain mob effect. Reaching the threshold, releasing the flag, or the caster having the domain
 * expansion effect clears the counter and blanks the action bar. Thresholds are CurtainService
 * tick constants scaled per player by ZoneChargeUtils.
 */
package com.dordalin.event;

import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.world.curtain.CurtainSavedData;
import com.dordalin.world.curtain.CurtainService;
import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles charging while the curtain press flag is set, and deployment/removal execution
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CurtainChargeHandler {

    /**
     * Both keys live in the player's persistent NBT. This handler only ever clears the press flag;
     * the tick counter is created by the first charging tick and removed on release, completion or
     * domain interruption.
     */
    private static final String CURTAIN_PRESS_KEY = "jja.curtain_press";
    private static final String CURTAIN_TICKS_KEY = "jja.curtain_ticks";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        Player player = event.player;
        if (player == null || player.m_9236_().m_5776_())
            return;

        if (player instanceof ServerPlayer serverPlayer && player.m_9236_() instanceof ServerLevel serverLevel) {
            CurtainSavedData data = CurtainSavedData.get(serverLevel);
            if (data.isActive()
                    && data.getCasterUuid() != null
                    && data.getCasterUuid().equals(player.m_20148_())) {

                // A caster of the active curtain who has the domain expansion effect loses the
                // curtain at once, with charge state reset, and nothing else runs this tick.
                if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                    CurtainService.removeCurtain(serverLevel);
                    player.getPersistentData().m_128473_(CURTAIN_TICKS_KEY);
                    player.getPersistentData().m_128379_(CURTAIN_PRESS_KEY, false);
                    serverPlayer.m_240418_(Component.m_237113_(""), true);
                    return;
                }
            }
        }

        boolean isPressed = player.getPersistentData().m_128471_(CURTAIN_PRESS_KEY);

        // On release, a leftover counter is dropped and the action bar is blanked once; later
        // ticks find no counter and do nothing.
        if (!isPressed) {
            if (player.getPersistentData().m_128441_(CURTAIN_TICKS_KEY)) {
                player.getPersistentData().m_128473_(CURTAIN_TICKS_KEY);

                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_240418_(Component.m_237113_(""), true);
                }
            }
            return;
        }

        // Slowness at amplifier 4 lasting 5 ticks is reapplied every other tick, so it does not
        // lapse while the flag stays set.
        if (player.f_19797_ % 2 == 0) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 5, 4, false, false));
        }

        int ticks = player.getPersistentData().m_128451_(CURTAIN_TICKS_KEY);
        ticks++;
        player.getPersistentData().m_128405_(CURTAIN_TICKS_KEY, ticks);

        // Determine whether this charge deploys or removes the curtain
        boolean isDeploying = true;
        int baseRequired = CurtainService.DEPLOY_TICKS; // 3 seconds to DEPLOY

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            CurtainSavedData data = CurtainSavedData.get(serverLevel);
            // If active and caster matches, we are labeled as "Removing" regardless of stance
            if (data.isActive() && data.getCasterUuid() != null && data.getCasterUuid().equals(player.m_20148_())) {
                isDeploying = false;
                baseRequired = CurtainService.REMOVE_TICKS; // 1 second to REMOVE
            }
        }

        // Rounded up with a floor of 1, for example an adjusted threshold of 59.2 gives 60.
        int requiredTicks = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(baseRequired, player)));

        if (player instanceof ServerPlayer serverPlayer) {
            if (isDeploying) {
                displayDeployChant(serverPlayer, ticks);
                displayDeployProgress(serverPlayer, ticks);
            } else {
                displayRemovalProgress(serverPlayer, ticks);
            }
        }

        // The press flag and counter are cleared even when canDeploy fails, so a failed deployment
        // is not retried on the next tick.
        if (ticks >= requiredTicks) {
            if (isDeploying) {
                if (CurtainService.canDeploy(player, player.m_9236_())) {
                    CurtainService.deploy(player, player.m_9236_());

                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_240418_(Component.m_237113_(""), true);
                    }
                }
            } else {
                // Removal here only takes away the curtain effect; CurtainTickHandler sees the
                // caster without the effect and then calls removeCurtain.
                if (player.m_9236_() instanceof ServerLevel) {
                    var curtainEffect = DordaLinModMobEffects.CURTAIN.get();
                    if (curtainEffect != null && player.m_21023_(curtainEffect)) {
                        player.m_21195_(curtainEffect);
                    }

                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_240418_(Component.m_237113_(""), true);
                    }
                }
            }

            player.getPersistentData().m_128379_(CURTAIN_PRESS_KEY, false);
            player.getPersistentData().m_128473_(CURTAIN_TICKS_KEY);
        }
    }

    private static void displayRemovalProgress(ServerPlayer player, int ticks) {
        int total = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(CurtainService.REMOVE_TICKS, player)));
        // Squares shrink as the charge fills: with total 20, tick 1 gives round(19/20*5)=5 squares
        // on each side of the message and tick 20 gives 0.
        long power = Math.round((double) (total - ticks) / total * 5.0);

        String message = Component.m_237115_("jujutsu.message.long_press").getString();
        StringBuilder sb = new StringBuilder(message);

        for (int i = 0; i < power; i++) {
            sb.insert(0, "■").append("■");
        }

        player.m_240418_(Component.m_237113_(sb.toString()), true);
    }

    private static void displayDeployProgress(ServerPlayer player, int ticks) {
        // Same five-square scale as removal progress, but measured against DEPLOY_TICKS, matching
        // the deploy threshold chosen in onPlayerTick.
        int total = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(CurtainService.DEPLOY_TICKS, player)));
        long power = Math.round((double) (total - ticks) / total * 5.0);

        String message = Component.m_237115_("jujutsu.message.long_press").getString();
        StringBuilder sb = new StringBuilder(message);

        for (int i = 0; i < power; i++) {
            sb.insert(0, "■").append("■");
        }

        player.m_240418_(Component.m_237113_(sb.toString()), true);
    }

    // chant text bold
    private static void displayDeployChant(ServerPlayer player, int ticks) {
        String key = null;
        // Each chant line is sent to chat in bold only on the exact tick its scaled mark (10, 30
        // or 50 base ticks) is reached. If two marks scale to the same tick, only the earlier key
        // is sent.
        int s1 = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(10.0, player)));
        int s2 = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(30.0, player)));
        int s3 = Math.max(1, (int) Math.ceil(ZoneChargeUtils.getAdjustedThreshold(50.0, player)));

        if (ticks == s1)
            key = "jja.chant.curtain.1";
        else if (ticks == s2)
            key = "jja.chant.curtain.2";
        else if (ticks == s3)
            key = "jja.chant.curtain.3";

        if (key != null) {
            player.m_213846_(
                    Component.m_237115_(key)
                            .m_130940_(ChatFormatting.BOLD));
        }
    }

    private static double getCursedEnergy(Player player) {
        try {
            var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCursePower;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
}
