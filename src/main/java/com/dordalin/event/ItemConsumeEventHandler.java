/*
 * Counts, per server player, how many death_painting uses finish and, from the third one on,
 * checks whether to grant a dordalin advancement. PlayerPersistentData holds the count: each
 * qualifying use adds 1 and then reads the total back. The award check runs in its own try, so its
 * failures are logged apart from the outer handler. Both catches log the full throwable at debug
 * when debug logging is on, and otherwise a warning with only the exception's class name.
 */
package com.dordalin.event;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Listens for item consumption to track `jujutsucraft:death_painting` items eaten by players:
 * - Cursed spirit players are not tracked.
 * - After consuming 3 `jujutsucraft:death_painting` items, players who have completed
 * `jujutsucraft:skill_supernova_itadori` and `jujutsucraft:reverse_cursed_technique_1`
 * are awarded `dordalin:itadori_rct_efficiency_enhancement`.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ItemConsumeEventHandler {

    private ItemConsumeEventHandler() {}

    @SubscribeEvent
    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        try {
            if (event == null) return;
            ItemStack stack = event.getItem();
            if (stack == null) return;
            Item item = stack.m_41720_();
            if (item == null) return;

            // Resolve the death_painting item by id
            Item deathPainting = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "death_painting"));
            if (deathPainting == null) return;

            // Items are compared by identity against the registry entry, so only that exact item
            // counts.
            if (item != deathPainting) return;

            // Only handle players for tracking/advancement logic
            LivingEntity entity = event.getEntity();
            if (!(entity instanceof ServerPlayer player)) return;

            // Cursed spirit players are not tracked
            if (PlayerPersistentData.isCursedSpirit(player)) return;

            // Track consumed count in persistent data
            PlayerPersistentData.addDeathPaintingsConsumed(player, 1);
            // The total is read after adding 1, so the first painting gives 1 and the third gives
            // 3. Counting goes on past 3, and every later painting re-runs the award check.
            int current = PlayerPersistentData.getDeathPaintingsConsumed(player);
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("ItemConsumeEventHandler: death_painting consumed count={}", current);
            }

            // Award requires at least 3 consumed paintings, plus the Itadori and RCT1 advancements
            if (current < 3) return;

            // A lookup that returns null for any of the three ids blocks the award without
            // throwing.
            try {
                MinecraftServer server = player.m_20194_();
                if (server != null) {
                    ServerAdvancementManager advSvc = server.m_129889_();
                    Advancement hostItadoriAdv = advSvc
                            .m_136041_(ResourceLocation.fromNamespaceAndPath(
                                    "jujutsucraft", "skill_supernova_itadori"));
                    Advancement hostRct1Adv = advSvc
                            .m_136041_(ResourceLocation.fromNamespaceAndPath(
                                    "jujutsucraft", "reverse_cursed_technique_1"));
                    Advancement itadoriAdv = advSvc
                            .m_136041_(ResourceLocation.fromNamespaceAndPath(
                                    "dordalin", "itadori_rct_efficiency_enhancement"));

                    // Both jujutsucraft prerequisites must be complete. If either advancement does
                    // not exist, the matching flag is false.
                    boolean isItadori = hostItadoriAdv != null
                            && player.m_8960_().m_135996_(hostItadoriAdv).m_8193_();
                    boolean hasRct1 = hostRct1Adv != null
                            && player.m_8960_().m_135996_(hostRct1Adv).m_8193_();

                    // The target advancement's own progress is checked too, so once awarded, a
                    // fourth or later painting grants nothing more.
                    if (isItadori && hasRct1 && itadoriAdv != null
                            && !player.m_8960_().m_135996_(itadoriAdv).m_8193_()) {
                        player.m_8960_().m_135988_(itadoriAdv, "itadori_rct_efficiency_enhancement");
                    }
                }
            } catch (Throwable t) {
                // A failure here is logged but does not undo the count already added above.
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ItemConsumeEventHandler: award check failed", t);
                } else {
                    DordaLinConstants.LOGGER.warn("ItemConsumeEventHandler: award check failed: {}", t.getClass().getSimpleName());
                }
            }
        } catch (Throwable t) {
            // This catch covers the registry lookup and count updates; an award-check failure is
            // caught above and never reaches it.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("ItemConsumeEventHandler failed", t);
            } else {
                DordaLinConstants.LOGGER.warn("ItemConsumeEventHandler failed: {}", t.getClass().getSimpleName());
            }
        }
    }
}
