package com.dordalin.client.revive;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientDownedPoseHandler {

    private ClientDownedPoseHandler() {}

    /** edge detect to reduce spam */
    private static boolean wasDowned = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event == null) return;
        // Acts only in the END phase, so the pose logic runs once per client tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;

        boolean downed = DownedClientState.isDowned();

        if (downed) {
            // On downed enter -> force fall-flying pose once, then keep refreshing occasionally
            // if pose gets reset by vanilla logic.
            if (!wasDowned) {
                try {
                    mc.f_91074_.setForcedPose(Pose.FALL_FLYING);
                } catch (Throwable ignored) {}
                // The flag is set even if the call above threw, so a failed first attempt is left
                // to the periodic re-apply below.
                wasDowned = true;
            }

            // re-apply the forced pose every 20 ticks (1s)
            try {
                if ((mc.f_91074_.f_19797_ % 20) == 0) {
                    mc.f_91074_.setForcedPose(Pose.FALL_FLYING);
                }
            } catch (Throwable ignored) {}
        } else {
            // On downed exit -> clear forced pose once.
            if (wasDowned) {
                try {
                    // Runs only on the transition out of downed, so null is passed once and is not
                    // pushed every tick.
                    mc.f_91074_.setForcedPose(null);
                } catch (Throwable ignored) {}
                wasDowned = false;
            }
        }
    }
}
