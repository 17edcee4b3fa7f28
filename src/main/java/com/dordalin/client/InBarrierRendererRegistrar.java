/*
 * Makes the client draw InBarrier block entities with InBarrierOwnerOnlyRenderer by registering it
 * during client setup on the mod bus.
 */
package com.dordalin.client;

import com.dordalin.client.render.InBarrierOwnerOnlyRenderer;

import net.mcreator.jujutsucraft.block.entity.InBarrierBlockEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class InBarrierRendererRegistrar {
    private InBarrierRendererRegistrar() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup handlers may run off the main thread, so the registration is queued to run
        // on it.
        event.enqueueWork(() -> {
            // The cast narrows the registry value to the typed form that the renderer factory
            // expects.
            BlockEntityType<InBarrierBlockEntity> type = (BlockEntityType) JujutsucraftModBlockEntities.IN_BARRIER.get();
            // The constructor reference is the factory, so a renderer is built with each context
            // the game supplies.
            BlockEntityRenderers.m_173590_(type, InBarrierOwnerOnlyRenderer::new);
        });
    }
}
