/*
 * Boots the dordalin mod. The constructor attaches the setup listeners to the mod event bus,
 * registers the deferred registries for effects, items, menus, tabs, blocks and block entities,
 * subscribes three handler objects to the Forge game bus, and registers the common config spec.
 * Later, the common-setup listener registers game rules and network packets and queues the Curios
 * slot predicates, which hand each head or chest slot check to CuriosArmorItemRules.
 */
package com.dordalin;

import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.event.DordaLinEvents;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.init.DordaLinModBlockEntities;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.system.init.DordaLinModItems;
import com.dordalin.system.init.DordaLinModMenus;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.init.DordaLinModTabs;
import com.dordalin.system.util.CuriosArmorItemRules;
import com.dordalin.world.logic.DayNightSpeedHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import top.theillusivec4.curios.api.CuriosApi;

@Mod("dordalin")
public class DordaLin {
    public DordaLin() {
        // The mod bus carries lifecycle and registry events, and the listeners and registers below
        // attach to it; the Forge game bus is used separately for gameplay handlers.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        bus.addListener(this::setup);
        bus.addListener(this::clientSetup);

        // ✅ 注册延迟注册器
        DordaLinModMobEffects.register(bus);
        DordaLinModItems.register(bus);
        DordaLinModMenus.register(bus);
        // Tabs attach their register through the REGISTRY field directly, while the other holders
        // attach through their own register(bus) methods.
        DordaLinModTabs.REGISTRY.register(bus);
        DordaLinModBlocks.register(bus);
        DordaLinModBlockEntities.register(bus);

        // ✅ 注册 Forge 事件处理器
        MinecraftForge.EVENT_BUS.register(new DayNightSpeedHandler());
        MinecraftForge.EVENT_BUS.register(HollowPurpleSeedService.instance());
        MinecraftForge.EVENT_BUS.register(new DordaLinEvents());

        // 注册通用配置
        registerCommonConfig();

    }

    private static void registerCommonConfig() {
        // COMMON config values load on both client and server; classes such as the client key
        // handlers read flags like ENABLE_DEBUG_LOGGING from this spec.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DordaLinConfigs.COMMON_SPEC);
    }

    private void setup(FMLCommonSetupEvent evt) {
        DordaLinGameRules.register();
        DordaLinNetworking.registerPackets();
        // Game rules and packets are registered directly in the listener, but Curios predicate
        // registration is passed to enqueueWork so it runs on the main thread after setup.
        evt.enqueueWork(DordaLin::registerCuriosValidators);
    }

    @SuppressWarnings("unused")
    private void clientSetup(FMLClientSetupEvent evt) {
        // ✅ 客户端设置
    }

    /**
     * Slots look up validators by these ids, dordalin:head_armor and dordalin:chest_armor.
     * Renaming one leaves any slot that names it without a validator.
     */
    private static void registerCuriosValidators() {
        // Each predicate pulls the item stack and the wearing entity out of the slot result and
        // asks CuriosArmorItemRules whether that stack fits HEAD; a false result rejects the stack
        // for slots using this validator.
        CuriosApi.registerCurioPredicate(ResourceLocation.fromNamespaceAndPath("dordalin", "head_armor"),
                slotResult -> isEquipmentSlotType(
                slotResult.stack(),
                slotResult.slotContext().entity(),
                EquipmentSlot.HEAD));
        // Same as the head predicate, but checked against CHEST for dordalin:chest_armor.
        CuriosApi.registerCurioPredicate(ResourceLocation.fromNamespaceAndPath("dordalin", "chest_armor"),
                slotResult -> isEquipmentSlotType(
                slotResult.stack(),
                slotResult.slotContext().entity(),
                EquipmentSlot.CHEST));
    }

    /**
     * 检查物品是否能在指定饰品栏中使用
     */
    private static boolean isEquipmentSlotType(ItemStack stack, LivingEntity entity, EquipmentSlot targetSlot) {
        // The allow or deny rule lives entirely in CuriosArmorItemRules, which receives the wearer
        // as well as the stack.
        return CuriosArmorItemRules.isAllowedCuriosArmor(stack, entity, targetSlot);
    }

}
