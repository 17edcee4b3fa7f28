/*
 * Registers nine technique adapters with TechniqueRegistry during the common setup phase. Each
 * adapter is created once, here, when the mod loads. After this handler has run, code that looks
 * up techniques in the registry can find all nine.
 */
package com.dordalin.system.init;

import com.dordalin.entity.technique.TechniqueRegistry;
import com.dordalin.entity.technique.adapter.GetoPullTechniqueAdapter;
import com.dordalin.entity.technique.adapter.GojoTeleportTechniqueAdapter;
import com.dordalin.entity.technique.adapter.KashimoNyoiRecallTechniqueAdapter;
import com.dordalin.entity.technique.adapter.MahitoCollectionTechniqueAdapter;
import com.dordalin.entity.technique.adapter.MiguelBackstepTechniqueAdapter;
import com.dordalin.entity.technique.adapter.MiguelSmoothPrayerTechniqueAdapter;
import com.dordalin.entity.technique.adapter.NobaraNailRefillTechniqueAdapter;
import com.dordalin.entity.technique.adapter.YagaDollTechniqueAdapter;
import com.dordalin.entity.technique.adapter.YorozuBulletTechniqueAdapter;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Subscribing on the MOD bus rather than the FORGE bus is what lets this class receive
 * FMLCommonSetupEvent, which is a mod lifecycle event posted only on that bus.
 */
@Mod.EventBusSubscriber(
        modid = "dordalin",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public class TechniqueBootstrap {

    /**
     * The event argument is never read; the handler only needs the timing of the setup phase to
     * fill the registry.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Each call hands a fresh adapter instance to the registry, one per technique, in the
        // order listed below.
        TechniqueRegistry.register(new GojoTeleportTechniqueAdapter());
        TechniqueRegistry.register(new NobaraNailRefillTechniqueAdapter());
        TechniqueRegistry.register(new KashimoNyoiRecallTechniqueAdapter());
        TechniqueRegistry.register(new YorozuBulletTechniqueAdapter());
        TechniqueRegistry.register(new MahitoCollectionTechniqueAdapter());
        TechniqueRegistry.register(new GetoPullTechniqueAdapter());
        TechniqueRegistry.register(new YagaDollTechniqueAdapter());
        TechniqueRegistry.register(new MiguelBackstepTechniqueAdapter());
        TechniqueRegistry.register(new MiguelSmoothPrayerTechniqueAdapter());
    }
}
