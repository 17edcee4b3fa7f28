package com.dordalin.client;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.RikaInteractHoldPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * [Addon Feature] Hold RIGHT-CLICK (use) to interact with Rika (rika / rika_2).
 *
 * <p>When the local player starts holding use while the crosshair targets a Rika entity, we send a
 * begin packet to the server; releasing or changing the target sends a cancel packet.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientRikaInteractHoldHandler {

    private ClientRikaInteractHoldHandler() {}

    private static int lastTargetEntityId = -1;
    private static boolean lastHolding = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        boolean holdingUse = false;
        try {
            holdingUse = mc.f_91066_ != null && mc.f_91066_.f_92095_ != null && mc.f_91066_.f_92095_.m_90857_();
        } catch (Throwable ignored) {}

        int targetId = -1;
        if (holdingUse) {
            try {
                // Only the crosshair hit counts here, with no fallback search. The entity must be
                // jujutsucraft:rika or jujutsucraft:rika_2.
                if (mc.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() != null) {
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ehr.m_82443_().m_6095_());
                    if (key != null
                            && "jujutsucraft".equals(key.m_135827_())
                            && ("rika".equals(key.m_135815_()) || "rika_2".equals(key.m_135815_()))) {
                        targetId = ehr.m_82443_().m_19879_();
                    }
                }
            } catch (Throwable ignored) {}
        }


// A zero or negative id means no target.
boolean shouldSendHold = holdingUse && targetId > 0;

// If target changed or we stopped holding, cancel previous.
if (lastHolding && (!shouldSendHold || targetId != lastTargetEntityId)) {
            // The cancel goes out first, so switching from one Rika to another ends the old hold
            // before the new one begins.
            try {
                DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(lastTargetEntityId, false));
            } catch (Throwable ignored) {}

        }

        // Begin only when the hold starts or the target changes.
        if (shouldSendHold && (!lastHolding || targetId != lastTargetEntityId)) {
            // Unlike the revive hold, begin is sent once per hold or target change, not every
            // tick.
            try {
                DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(targetId, true));
            } catch (Throwable ignored) {}
        }

// These are updated every tick so the edge checks above compare against the previous tick.
lastTargetEntityId = targetId;
lastHolding = shouldSendHold;
}
}
