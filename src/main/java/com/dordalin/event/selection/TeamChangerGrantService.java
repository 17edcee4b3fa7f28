/*
 * Gives a player one Team Changer item when forced random selection is enabled, at most once per
 * player. A pending flag in the player's persistent data triggers the work. The END-phase player
 * tick waits until the player has completed the jujutsucraft start advancement, calls
 * grantOnForceRandomIfEnabled, then removes the pending flag. The grant is guarded by a second
 * persistent flag so repeated calls do nothing. ensureHasOne adds the item only if the inventory
 * lacks it and drops it when it cannot be added.
 */
package com.dordalin.event.selection;

import com.dordalin.system.init.DordaLinModItems;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamChangerGrantService {
    private TeamChangerGrantService() {}

    /**
     * This advancement must be done before a pending grant is processed.
     */
    private static final ResourceLocation START_JJC_ADV =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "start_jujutsu_craft");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null) {
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        boolean pending = false;
        try {
            pending = player.getPersistentData().m_128471_("JJA_TEAM_CHANGER_GRANT_PENDING");
        } catch (Throwable ignored) {
        }
        // Without the pending flag the tick does nothing, so the advancement lookup only runs for
        // flagged players.
        if (!pending) {
            return;
        }
        try {
            // Wait until the start advancement has been completed.
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }
            Advancement adv = server.m_129889_().m_136041_(START_JJC_ADV);
            if (adv == null) {
                return;
            }
            if (!player.m_8960_().m_135996_(adv).m_8193_()) {
                // Returning here keeps the pending flag, so the check repeats on later ticks until
                // the advancement is done.
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            grantOnForceRandomIfEnabled(player);
        } catch (Throwable ignored) {
        }
        // Pending is cleared after the attempt whether or not an item was given: with force random
        // disabled, the flag is dropped and nothing is granted.
        try { player.getPersistentData().m_128473_("JJA_TEAM_CHANGER_GRANT_PENDING"); } catch (Throwable ignored) {}
    }

    public static void grantOnForceRandomIfEnabled(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        try {
            // one-time
            if (player.getPersistentData().m_128471_("dordalin_granted_team_changers")) {
                return;
            }
        } catch (Throwable ignored) {
        }
        boolean enabled = true;
        boolean forceRandom = false;
        try {
            forceRandom = ForceRandomSelectionService.isForceRandomEnabled(player);
        } catch (Throwable ignored) {
        }
        // With force random off, no item is given and the one-time flag stays unset.
        if (!forceRandom) {
            return;
        }

        try {
            // Give the Team Changer item once.
            ensureHasOne(player, DordaLinModItems.TEAM_CHANGER.get());
            // The flag is set even when the player already had the item.
            try { player.getPersistentData().m_128379_("dordalin_granted_team_changers", true); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    private static void ensureHasOne(ServerPlayer player, Item item) {
        if (player == null || item == null) {
            return;
        }
        try {
            // A matching item anywhere in the inventory counts, so no second copy is given.
            if (player.m_150109_().m_36063_(new ItemStack(item))) {
                return;
            }
        } catch (Throwable ignored) {
        }
        ItemStack stack = new ItemStack(item);
        boolean added = false;
        try {
            added = player.m_150109_().m_36054_(stack);
        } catch (Throwable ignored) {
            added = false;
        }
        // When the inventory add reports false, the stack is dropped to the player instead.
        if (!added) {
            try {
                player.m_36176_(stack, false);
            } catch (Throwable ignored) {
            }
        }
    }

}
