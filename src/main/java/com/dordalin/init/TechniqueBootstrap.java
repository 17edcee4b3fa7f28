/*
 * Fills TechniqueRegistry with nine adapter instances when the common setup event fires. Each
 * adapter is created once here and passed to TechniqueRegistry.register in the order listed.
 */
package com.dordalin.init;

import com.dordalin.technique.TechniqueRegistry;
import com.dordalin.technique.adapters.GetoPullTechniqueAdapter;
import com.dordalin.technique.adapters.GojoTeleportTechniqueAdapter;
import com.dordalin.technique.adapters.KashimoNyoiRecallTechniqueAdapter;
import com.dordalin.technique.adapters.MahitoCollectionTechniqueAdapter;
import com.dordalin.technique.adapters.MiguelBackstepTechniqueAdapter;
import com.dordalin.technique.adapters.MiguelSmoothPrayerTechniqueAdapter;
import com.dordalin.technique.adapters.NobaraNailRefillTechniqueAdapter;
import com.dordalin.technique.adapters.YagaDollTechniqueAdapter;
import com.dordalin.technique.adapters.YorozuBulletTechniqueAdapter;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registers all technique adapters during FMLCommonSetupEvent.
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.MOD)
public class TechniqueBootstrap {

    /**
     * Forge finds this static method through the class's EventBusSubscriber annotation on the MOD
     * bus, so no other code calls it. Anything that queries TechniqueRegistry before common setup
     * sees none of these adapters.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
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
