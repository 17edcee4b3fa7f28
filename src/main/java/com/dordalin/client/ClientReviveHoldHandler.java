/*
 * On each client tick, in the END phase, decides whether the local player is holding the use key
 * on another player and reports this to the server with ReviveHoldPacket. The target comes from
 * the crosshair hit result when it is a Player; otherwise a search picks the nearest loaded player
 * in front of the camera. Two static fields remember the previous tick's target and holding flag,
 * so a release or a target switch first sends a cancel for the old target.
 */
package com.dordalin.client;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.ReviveHoldPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * [Addon Feature] Hold RIGHT-CLICK (use) on another player to request revive.
 *
 * <p>Releasing the key or changing the target cancels the previous request.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientReviveHoldHandler {

    private ClientReviveHoldHandler() {}

    /**
     * -1 means no target; targets are compared against 0, so only positive entity ids count.
     */
    private static int lastTargetEntityId = -1;
    private static boolean lastHolding = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        if (mc.f_91074_ == null) {
            return;
        }
        if (mc.f_91073_ == null) {
            return;
        }

        boolean holdingUse = false;
        try {
            // Any error while reading the use key counts as not holding, which also sends a cancel
            // if a hold was active.
            holdingUse = mc.f_91066_ != null && mc.f_91066_.f_92095_ != null && mc.f_91066_.f_92095_.m_90857_();
        } catch (Throwable ignored) {
        }

        int targetId = -1;
        if (holdingUse) {
            // Vanilla first (precise)
            try {
                // Only Player hits qualify; a crosshair on any other entity falls through to the
                // cone search.
                if (mc.f_91077_ instanceof EntityHitResult ehr
                        && ehr.m_82443_() != null
                        && ehr.m_82443_() instanceof Player) {
                    targetId = ehr.m_82443_().m_19879_();
                }
            } catch (Throwable ignored) {
            }

            // Fallback cone search when the vanilla hitResult misses the target.
            if (targetId <= 0) {
                // The search runs when the hit result gave no player, and keeps the nearest player
                // that passes every check.
                try {
                    Vec3 eye = mc.f_91074_.m_146892_();
                    Vec3 look = mc.f_91074_.m_20252_(1.0f);

                    double bestDist2 = Double.MAX_VALUE;
                    int bestId = -1;

                    // Iterate loaded players in the current level.
                    for (Player p : mc.f_91073_.m_6907_()) {
                        if (p == null || p == mc.f_91074_) {
                            continue;
                        }

                        // range gate (client-side approximation)
                        double dist2 = mc.f_91074_.m_20280_(p);
                        if (dist2 > 16.0) { // 4 blocks
                            continue;
                        }

                        // Must be in front (cone)
                        Vec3 to = p.m_146892_().m_82546_(eye);
                        double len = to.m_82553_();
                        // Skips a player whose eye position matches ours, since dividing by that
                        // near-zero length would break the direction test.
                        if (len < 1.0E-6) {
                            continue;
                        }
                        // to is divided by its length, so the dot product depends only on
                        // direction and not on how far away the player is.
                        double dot = look.m_82526_(to.m_82490_(1.0 / len));
                        if (dot < 0.97) { // ~14 degrees
                            continue;
                        }

                        // Require line of sight.
                        if (!mc.f_91074_.m_142582_(p)) {
                            continue;
                        }

                        // Example: two visible players in the cone at squared distances 9 and 4
                        // leave the one at 4 as the target.
                        if (dist2 < bestDist2) {
                            bestDist2 = dist2;
                            bestId = p.m_19879_();
                        }
                    }

                    if (bestId > 0) {
                        targetId = bestId;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        boolean shouldSendHold = holdingUse && targetId > 0;

        // If target changed or we stopped holding, cancel previous.
        if (lastHolding && (!shouldSendHold || targetId != lastTargetEntityId)) {
            // Example: holding on player 42 and then turning to player 57 sends false for 42 and
            // then true for 57 in the same tick.
            try {
                DordaLinNetworking.PACKETHANDLER.sendToServer(
                        new ReviveHoldPacket(lastTargetEntityId, false));
            } catch (Throwable ignored) {
            }
        }

        // Start/continue hold if conditions met.
        if (shouldSendHold) {
            // The hold packet is sent again on every tick the hold lasts, not only when it starts.
            try {
                DordaLinNetworking.PACKETHANDLER.sendToServer(
                        new ReviveHoldPacket(targetId, true));
            } catch (Throwable ignored) {
            }
        }

        // These are saved even when nothing is sent, so the tick after a release sees lastHolding
        // false and does not send the cancel again.
        lastTargetEntityId = targetId;
        lastHolding = shouldSendHold;
    }
}
