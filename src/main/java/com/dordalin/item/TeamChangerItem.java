/*
 * Provides an item that, when activated on the server, opens a team-choice menu, plus a static
 * entry point that records the chosen team on the player. applySelection refuses the change unless
 * the player is server-side and still carries a TEAM_CHANGER stack somewhere in the inventory. It
 * then writes three mutually exclusive persistent flags, clears effects, sets a cooldown and
 * removes one TEAM_CHANGER. Most steps sit in their own try block, so a failure in one step is
 * swallowed and later steps still run.
 */
package com.dordalin.item;

import com.dordalin.event.selection.ForceRandomSelectionService;
import com.dordalin.system.init.DordaLinModItems;
import com.dordalin.system.util.RandomSelectionUtils;
import com.dordalin.world.inventory.TeamChangerMenu;

import io.netty.buffer.Unpooled;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class TeamChangerItem extends Item {

    public TeamChangerItem(Properties properties) {
        super(properties);
    }

    // --- Team Selection Enum ---
    public enum TeamSelection {
        JUJUTSU_SORCERER(0),
        CURSE_USER(1),
        CURSED_SPIRIT(2);

        private final int id;
        TeamSelection(int id) { this.id = id; }
        public int id() { return id; }

        /**
         * Searches the three constants in order; any unmatched id, for example fromId(7) or
         * fromId(-1), falls back to JUJUTSU_SORCERER instead of returning null.
         */
        public static TeamSelection fromId(int id) {
            for (TeamSelection s : values()) if (s.id == id) return s;
            return JUJUTSU_SORCERER;
        }
    }


    //GUI Logic
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Server -> open GUI
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            openSelectionScreen(sp);
        }
        // Client -> Ignore
        // Return stack - server handles Consumption
        ItemStack result;
        try {
            result = player.m_21120_(hand);
        } catch (Throwable ignored) {
            result = stack;
        }

        // The held stack is returned unchanged and nothing is consumed here; consumption happens
        // in applySelection after a valid choice.
        return InteractionResultHolder.m_19092_(result, level.m_5776_());
    }

    /**
     * Declines null players and players whose level reports m_5776_ true; any exception while
     * opening the menu is swallowed, so the player simply sees nothing.
     */
    private static void openSelectionScreen(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) return;
        try {
            NetworkHooks.openScreen(player, new MenuProvider() {

				@SuppressWarnings({ "deprecation", "removal" })
				@Override public Component m_5446_() {
                    return Component.m_237115_("gui.dordalin.team_changer.title");
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
                    // The menu gets a fresh buffer holding the player's m_20183_ value, the same
                    // value passed to NetworkHooks.openScreen below as extra data.
                    return new TeamChangerMenu(id, inv, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(player.m_20183_()));
                }
            }, player.m_20183_());
        } catch (Throwable e) {
            // Ignore
        }
    }

    //Public API & Logic
    public static boolean applySelection(ServerPlayer player, TeamSelection selection) {
        // Returns false without changing anything when the player is null, client-side, or no
        // longer holds a TEAM_CHANGER, so a late menu choice cannot apply a team without the item.
        if (player == null || player.m_9236_().m_5776_()) return false;
        if (!hasTeamChangerItem(player)) return false;

        // Prevent invalid state: Moving to Cursed Spirit when force random is enabled and Maki/Hakari is selected
        if (selection == TeamSelection.CURSED_SPIRIT) {
            try {
                // If either service check throws, the catch lets the CURSED_SPIRIT change go
                // ahead.
                if (ForceRandomSelectionService.isForceRandomEnabled(player) && ForceRandomSelectionService.isMakiOrHakariSelected(player)) {
                    return false;
                }
            } catch (Throwable ignored) {}
        }

        final boolean finalCurseUser = (selection == TeamSelection.CURSE_USER);
        final boolean finalCursedSpirit = (selection == TeamSelection.CURSED_SPIRIT);
        // Exactly one of the three flags is true; JUJUTSU_SORCERER is implied whenever the
        // selection is neither of the other two, e.g. CURSE_USER gives true, false, false.
        final boolean finalJujutsuSorcerer = !finalCurseUser && !finalCursedSpirit;

        // Flags
        try { RandomSelectionUtils.applyProfession(player, finalCurseUser, finalCursedSpirit); } catch (Throwable ignored) {}
        try { player.getPersistentData().m_128379_("CurseUser", finalCurseUser); } catch (Throwable ignored) {}
        try { player.getPersistentData().m_128379_("CursedSpirit", finalCursedSpirit); } catch (Throwable ignored) {}
        try { player.getPersistentData().m_128379_("JujutsuSorcerer", finalJujutsuSorcerer); } catch (Throwable ignored) {}

        // Reset effects and apply cooldown
        try { player.m_21219_(); } catch (Throwable ignored) {}
        // Effects are cleared twice: once through m_21219_ and again by running an effect clear
        // command aimed at the player's m_6302_ name.
        runEffectClear(player);
        // The cooldown of 5 is placed on the TEAM_CHANGER item before one is consumed.
        try { player.m_36335_().m_41524_(DordaLinModItems.TEAM_CHANGER.get(), 5); } catch (Throwable ignored) {}

        consumeTeamChangerItem(player);
        // True means the checks passed; it does not mean every wrapped step succeeded.
        return true;
    }

    private static void runEffectClear(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;
        try {
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            CommandSourceStack source = player.m_20203_().m_81324_();
            // The target string comes from m_6302_ and is concatenated straight into the command
            // text.
            String target = player.m_6302_();
            // remove all effects (beneficial + harmful)
            server.m_129892_().m_230957_(source, "effect clear " + target);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Scans every slot up to m_6643_, not only the hands, and treats a missing or failing registry
     * lookup as not holding the item.
     */
    private static boolean hasTeamChangerItem(Player player) {
        if (player == null) return false;
        var inv = player.m_150109_();
        if (inv == null) return false;
        Item target = null;
        try { target = DordaLinModItems.TEAM_CHANGER.get(); } catch (Throwable ignored) { target = null; }
        if (target == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            var s = inv.m_8020_(i);
            if (s != null && !s.m_41619_() && s.m_41720_() == target) return true;
        }
        return false;
    }

    private static void consumeTeamChangerItem(Player player) {
        if (player == null) return;
        var inv = player.m_150109_();
        if (inv == null) return;
        Item target = null;
        try { target = DordaLinModItems.TEAM_CHANGER.get(); } catch (Throwable ignored) { target = null; }
        if (target == null) return;

        // Only the first matching slot loses one item; an emptied stack is replaced with
        // ItemStack.f_41583_ and the loop stops.
        for (int i = 0; i < inv.m_6643_(); i++) {
            var s = inv.m_8020_(i);
            if (s != null && !s.m_41619_() && s.m_41720_() == target) {
                s.m_41774_(1);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                break;
            }
        }
        // Calls m_38946_ on the player's f_36096_ menu after the loop, even when no matching stack
        // was found.
        try { player.f_36096_.m_38946_(); } catch (Throwable ignored) {}
    }
}
