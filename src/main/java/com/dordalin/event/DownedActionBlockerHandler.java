/*
 * Stops a downed player, while the revive system is enabled for them, from acting on the server.
 * Attacks, item use, block and entity interaction, block breaking, and damage they cause are
 * cancelled, and mining speed is forced to zero. Every handler ignores client-side events and
 * non-server players, then routes through shouldBlock. On each tick the downed player's horizontal
 * motion is zeroed and sprinting is switched off.
 */
package com.dordalin.event;

import com.dordalin.entity.revive.ReviveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DownedActionBlockerHandler {
    private DownedActionBlockerHandler() {
    }

    /**
     * Both conditions come from ReviveService; when revive is disabled for the player, nothing
     * here is blocked.
     */
    private static boolean shouldBlock(ServerPlayer player) {
        if (player == null)
            return false;
        if (!ReviveService.isEnabled(player))
            return false;
        return ReviveService.isDowned(player);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        // Zero speed prevents mining progress, and onBreakBlock cancels any break event that still
        // arrives.
        event.setNewSpeed(0.0f);
    }

    @SubscribeEvent
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event == null)
            return;
        if (!(event.getPlayer() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null)
            return;
        if (!(event.player instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!shouldBlock(player))
            return;

        Vec3 motion = player.m_20184_();
        // Only the horizontal components are cleared, and only when non-zero, so velocity is not
        // rewritten on still ticks. The vertical component is kept so falling continues.
        if (motion.f_82479_ != 0 || motion.f_82481_ != 0) {
            player.m_20334_(0, motion.f_82480_, 0);
        }
        // Sprinting is cleared on every downed tick, not only when the player is moving.
        player.m_6858_(false);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null)
            return;
        if (event.isCanceled())
            return;

        Entity source = null;
        try {
            // The attacker is the damage source's causing entity; a null source or any exception
            // leaves it null and the damage goes through. For example, a hit by a downed player is
            // cancelled, while damage dealt to a downed player by others is untouched.
            source = event.getSource() != null ? event.getSource().m_7639_() : null;
        } catch (Throwable ignored) {
        }

        if (!(source instanceof ServerPlayer attacker))
            return;
        if (attacker.m_9236_().m_5776_())
            return;
        if (!shouldBlock(attacker))
            return;
        event.setCanceled(true);
    }
}
