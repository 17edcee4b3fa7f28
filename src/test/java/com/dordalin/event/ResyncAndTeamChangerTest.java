/*
 * Drives the mod's player lifecycle listeners and the Team Changer item through the server and
 * packet handler the tests share. The sync test counts packets recorded by
 * PACKETHANDLER.getSentTo. It then compares values on a client LocalPlayer bound to the server
 * player, whose state is set apart from the server's first, so only a resync can make them match.
 * The login tests post PlayerLoggedInEvent directly and read advancement progress for the player.
 * The Team Changer tests tick the server to process a pending grant flag, and apply a choice
 * through the menu screen or TeamChangerSelectionPacket. Two tests change shared config values and
 * reset them in finally blocks.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.client.gui.TeamChangerScreen;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.network.CeEfficiencySyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TeamChangerSelectionPacket;
import com.dordalin.network.TechniqueSlotsSyncPacket;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinModItems;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.inventory.TeamChangerMenu;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Login, respawn and dimension change resync, and the Team Changer. */
class ResyncAndTeamChangerTest {
    private static boolean done(ServerPlayer p, String ns, String path) {
        Advancement adv = server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        // Reads completion from the player's own progress, so it reflects awards made through
        // award below or by any listener.
        return p.m_8960_().m_135996_(adv).m_8193_();
    }

    private static void award(ServerPlayer p, String ns, String path) {
        Advancement adv = server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        // Same lookup as done, then one call per criterion string the progress yields.
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    private static long sent(ServerPlayer p, Class<?> type) {
        // Counts only packets of the given class sent to this player. The first test expects
        // exactly one of each straight after TestSupport.player, so creating the player must go
        // through login.
        return DordaLinNetworking.PACKETHANDLER.getSentTo(p).stream().filter(type::isInstance).count();
    }

    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    // Login sends the CE efficiency and technique slots; respawn and a dimension change send them again to the client.
    @Test
    void loginRespawnAndDimensionChangeResync() {
        ServerPlayer p = player("sync");
        assertEquals(1, sent(p, CeEfficiencySyncPacket.class));
        assertEquals(1, sent(p, TechniqueSlotsSyncPacket.class));

        // The client values are set to differ from the server's (0.2 against 1.7, an empty slot 3
        // against technique 214 named Pull), so matching values afterwards can only come from a
        // sync.
        LocalPlayer client = Minecraft.standInBind(p);
        PlayerPersistentData.setCeEfficiency(p, 1.7);
        TechniqueSlotStorage.setStoredTechnique(p, 3, 214, "Pull");
        PlayerPersistentData.setCeEfficiency(client, 0.2);
        TechniqueSlotStorage.setStoredTechnique(client, 3, 0, "");

        // The assertions read the bound client, not the returned player, so they test what was
        // sent.
        ServerPlayer respawned = server().m_6846_().m_11236_(p, false);
        assertEquals(1.7, PlayerPersistentData.getCeEfficiency(client), 1e-9);
        assertEquals(214, TechniqueSlotStorage.getStoredTechnique(client, 3));

        // The client is reset again, so the dimension-change check can't pass on values left by
        // the respawn sync.
        PlayerPersistentData.setCeEfficiency(client, 0.2);
        TechniqueSlotStorage.setStoredTechnique(client, 3, 0, "");
        // Moves the respawned player to another level; the checks below pass only if that change
        // sends both values again.
        respawned.m_8999_(server().m_129880_(Level.f_46429_), 0, 64, 0, 0F, 0F);
        assertEquals(1.7, PlayerPersistentData.getCeEfficiency(client), 1e-9);
        assertEquals(214, TechniqueSlotStorage.getStoredTechnique(client, 3));
    }

    // Rules: the login grants selective sure-hit at 20 domains (5 for a prodigy), not below, and with the
    // option set only after Observation of the Soul.
    @Test
    void selectiveSureHitOnLogin() {
        ServerPlayer p = player("surehit");
        // domainUsed lives in the mod's own sub-tag; 19 is one short of the normal threshold of
        // 20.
        addon(p).m_128405_("domainUsed", 19);
        login(p);
        assertFalse(done(p, "dordalin", "de_selective_surehit"));
        addon(p).m_128405_("domainUsed", 20);
        // Login is posted again on the same player, so the check runs at every login, not only the
        // first.
        login(p);
        assertTrue(done(p, "dordalin", "de_selective_surehit"));

        ServerPlayer prodigy = player("surehit");
        PlayerPersistentData.setInnateProdigyTalent(prodigy, true);
        // The prodigy threshold of 5 is met exactly, so only the config rule below can hold the
        // grant back.
        addon(prodigy).m_128405_("domainUsed", 5);
        // The config is shared with other tests, so the finally block puts it back to false even
        // when an assertion fails.
        DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.set(true);
        try {
            login(prodigy);
            assertFalse(done(prodigy, "dordalin", "de_selective_surehit"));
            // Domain count and talent stay the same, so Observation of the Soul is the only thing
            // that differs between the two logins.
            award(prodigy, "jujutsucraft", "observation_of_the_soul");
            login(prodigy);
            assertTrue(done(prodigy, "dordalin", "de_selective_surehit"));
        } finally {
            DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.set(false);
        }
    }

    private static CompoundTag addon(ServerPlayer p) {
        // Creates the dordalin compound on first use, so writes land under that key rather than at
        // the top level of persistent data.
        if (!p.getPersistentData().m_128441_("dordalin")) p.getPersistentData().m_128365_("dordalin", new CompoundTag());
        return p.getPersistentData().m_128469_("dordalin");
    }

    private static void login(ServerPlayer p) {
        // Posted directly, so the login listeners run again without the player leaving.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    // A pending grant gives the Team Changer once the start advancement is done; using it opens the menu and the
    // screen's choice makes the player a cursed spirit, using up the item.
    @Test
    void teamChangerGrantMenuAndChoice() {
        Item changer = DordaLinModItems.TEAM_CHANGER.get();
        // The grant is given only with forceRandomCursedTechnique on (teamChangerRules checks the
        // off case); finally resets it for other tests.
        JujutsucraftConfig.forceRandomCursedTechnique.set(true);
        try {
            ServerPlayer p = player("team");
            p.getPersistentData().m_128379_("JJA_TEAM_CHANGER_GRANT_PENDING", true);
            // The flag is set but start_jujutsu_craft is not done, so a tick gives nothing and the
            // flag has to wait for a later tick.
            server().standInTick();
            assertFalse(p.m_150109_().m_36063_(new ItemStack(changer)));
            award(p, "jujutsucraft", "start_jujutsu_craft");
            // Once the start advancement is done, one tick gives the item and clears the flag.
            server().standInTick();
            assertTrue(p.m_150109_().m_36063_(new ItemStack(changer)));
            assertFalse(p.getPersistentData().m_128441_("JJA_TEAM_CHANGER_GRANT_PENDING"));

            Minecraft.standInBind(p);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(changer));
            // Leaves only the Team Changer in hand, so the later check that the inventory holds
            // none proves the used one was taken.
            clearOtherChangers(p, changer);
            // Uses the held item through the player's game-mode handler, as a right-click would;
            // this must open the menu on the server and the screen on the bound client.
            p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND);
            assertInstanceOf(TeamChangerMenu.class, p.f_36096_);
            TeamChangerScreen screen = assertInstanceOf(TeamChangerScreen.class, Minecraft.m_91087_().f_91080_);
            // Triggers element 2 of the screen's list, which the assertions below treat as the
            // cursed-spirit choice.
            screen.m_6702_().get(2).m_5691_();

            assertTrue(p.getPersistentData().m_128471_("CursedSpirit"));
            assertFalse(p.getPersistentData().m_128471_("JujutsuSorcerer"));
            // A PlayerProfession of -1 goes with the cursed-spirit choice here, and 0 with the
            // sorcerer choice at the end of teamChangerRules.
            assertEquals(-1.0, vars(p).PlayerProfession);
            assertFalse(p.m_150109_().m_36063_(new ItemStack(changer)));
            assertTrue(p.m_36335_().m_41519_(changer));
        } finally {
            JujutsucraftConfig.forceRandomCursedTechnique.set(false);
        }
    }

    // Rules: without force-random the pending grant is dropped; no choice applies without the item; Maki and Hakari
    // may not become cursed spirits under force-random; an unknown choice means sorcerer.
    @Test
    void teamChangerRules() {
        Item changer = DordaLinModItems.TEAM_CHANGER.get();
        ServerPlayer p = player("team");
        award(p, "jujutsucraft", "start_jujutsu_craft");
        p.getPersistentData().m_128379_("JJA_TEAM_CHANGER_GRANT_PENDING", true);
        // Force-random is off, so the tick drops the pending flag without giving the item, even
        // though the start advancement is done.
        server().standInTick();
        assertFalse(p.m_150109_().m_36063_(new ItemStack(changer)));
        assertFalse(p.getPersistentData().m_128441_("JJA_TEAM_CHANGER_GRANT_PENDING"));

        Minecraft.standInBind(p);
        // Sent from the bound client with no Team Changer in the inventory, choice 1 must change
        // nothing; CurseUser stays unset.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(1));
        assertFalse(p.getPersistentData().m_128441_("CurseUser"));

        JujutsucraftConfig.forceRandomCursedTechnique.set(true);
        try {
            p.m_150109_().m_36054_(new ItemStack(changer));
            // Technique 29 is one the test expects to be barred from the cursed-spirit choice, so
            // choice 2 is refused and the item is kept.
            vars(p).PlayerCurseTechnique = 29;
            DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(2));
            assertFalse(p.getPersistentData().m_128441_("CursedSpirit"));
            assertTrue(p.m_150109_().m_36063_(new ItemStack(changer)));
        } finally {
            JujutsucraftConfig.forceRandomCursedTechnique.set(false);
        }
        // Choice 7 is not one of the known options and falls back to sorcerer. It still applies
        // with force-random off again, and it uses up the item kept above.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new TeamChangerSelectionPacket(7));
        assertTrue(p.getPersistentData().m_128471_("JujutsuSorcerer"));
        assertEquals(0.0, vars(p).PlayerProfession);
        assertFalse(p.m_150109_().m_36063_(new ItemStack(changer)));
    }

    private static void clearOtherChangers(ServerPlayer p, Item changer) {
        // Empties every slot holding the Team Changer except the one at index f_35977_, so an
        // earlier copy from the grant can't remain beside the one just put in hand.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (i != p.m_150109_().f_35977_ && p.m_150109_().m_8020_(i).m_41720_() == changer) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
        }
    }
}
