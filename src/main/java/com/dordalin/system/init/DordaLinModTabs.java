/*
 * Defines one creative mode tab whose title is a translatable component, whose icon is the curtain
 * block item, and whose contents a lambda fills when the tab's items are built.
 */
package com.dordalin.system.init;

import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * 커튼(Curtain) 등, 이 모드에서 추가한 블록/아이템을 모아놓는 크리에이티브 탭용 레지스트리
 * @see net.minecraft.world.item.CreativeModeTab
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, modid = DordaLinConstants.MOD_ID)
public final class DordaLinModTabs {
    private DordaLinModTabs() {}
    public static final DeferredRegister<CreativeModeTab> REGISTRY =
            DeferredRegister.create(Registries.f_279569_, DordaLinConstants.MOD_ID);

    /**
     * The icon supplier and the display-items lambda both call CURTAIN_BLOCK_ITEM.get(), which
     * works only once items are registered; they run lazily, not while this field initialises.
     */
    public static final RegistryObject<CreativeModeTab> JUJUTSU_ADDON =
            REGISTRY.register("jujutsu_addon", () -> CreativeModeTab.builder()
                            .m_257941_(Component.m_237115_("item_group.jja.jujutsu_addon"))
                            .m_257737_(() -> new ItemStack(DordaLinModItems.CURTAIN_BLOCK_ITEM.get()))
                            .m_257501_((parameters, output) -> {
                                // Only the curtain block item is added, so the team changer item
                                // does not appear in this tab.
                                output.m_246326_(DordaLinModItems.CURTAIN_BLOCK_ITEM.get());
                            })
                            .m_257652_()
            );
}
