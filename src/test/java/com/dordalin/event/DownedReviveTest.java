/*
 * Drives the downed-and-revive flow through the calls the game makes: lethal player hits, server
 * ticks, respawn through the player list, and packets sent from a client bound to a chosen player.
 * ReviveService reads and sets the downed state, revive count, timer and core mode.
 * DordaLinNetworking records the packets sent to each player, so tests can check what the client
 * was told. Each test runs with the revive rule on. The rule is enabled before each test and
 * turned off after it, and hardcore and the client binding are reset with it.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.entity.revive.ReviveService;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.DownedCoreActivatePacket;
import com.dordalin.network.DownedCoreAwakenPacket;
import com.dordalin.network.DownedGiveUpPacket;
import com.dordalin.network.DownedStatePacket;
import com.dordalin.network.ReviveHoldPacket;
import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Downed and revive, through the hits, ticks, respawn and packets the game delivers. */
class DownedReviveTest {
    @BeforeEach
    void enableRevive() {
        server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(true, server());
    }

    @AfterEach
    void restore() {
        server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(false, server());
        // Hardcore and the bound client are global; leaving either set would change the next test.
        server().m_129783_().m_6106_().standInSetHardcore(false);
        Minecraft.standInUnbind();
    }

    static void lethalHit(ServerPlayer victim, Player attacker) {
        // 1000 damage is lethal from full health, so whether the player dies or goes down depends
        // only on the revive rules.
        victim.m_6469_(attacker.m_269291_().m_269075_(attacker), 1000.0F);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server().standInTick();
    }

    // A lethal hit with revives left downs the player (timer running); giving up kills; the respawn clone is clear.
    @Test
    void lethalHitDownsThenGiveUpDiesAndTheCloneIsClear() {
        ServerPlayer p = player("down");
        lethalHit(p, player("hitter"));
        assertTrue(p.m_6084_(), "a downed player is alive");
        assertTrue(ReviveService.isDowned(p));
        assertTrue(p.m_21223_() >= 1.0F);
        // A fresh player starts with 3 revives, and going down spends none of them.
        assertEquals(3, ReviveService.getReviveRemaining(p), "downing spends no revive");
        tick(20);
        // 20 ticks are one second, so the countdown shows one second less than the full timeout.
        assertEquals(ReviveService.DOWNED_TIMEOUT_TICKS / 20 - 1, ReviveService.getSecondsLeft(p));
        // Only the last DownedStatePacket counts, as the state can be sent more than once.
        List<Object> sent = DordaLinNetworking.PACKETHANDLER.getSentTo(p).stream().filter(m -> m instanceof DownedStatePacket).toList();
        assertTrue(((DownedStatePacket) sent.get(sent.size() - 1)).downed, "the client is told");

        // Binding makes sendToServer arrive at the server as if p had sent it.
        Minecraft.standInBind(p);
        DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedGiveUpPacket());
        assertFalse(p.m_6084_(), "giving up ends in death");
        assertFalse(ReviveService.isDowned(p));

        // Respawn builds a new player from the dead one; the downed state must not carry over,
        // while the revive count does.
        ServerPlayer respawned = server().m_6846_().m_11236_(p, false);
        assertFalse(ReviveService.isDowned(respawned));
        assertEquals(3, ReviveService.getReviveRemaining(respawned), "the revive count is kept across the clone");
        assertTrue(DordaLinNetworking.PACKETHANDLER.getSentTo(respawned).stream()
                .anyMatch(m -> m instanceof DownedStatePacket s && !s.downed));
    }

    // At 0 revives the hit kills and (in hardcore) the death is marked; an unrescued timer runs out into death.
    @Test
    void noRevivesLeftDiesMarkedAndTheTimerRunsOut() {
        // With hardcore on, a death with no revives left leaves the lost marker.
        server().m_129783_().m_6106_().standInSetHardcore(true);
        ServerPlayer p = player("norev");
        ReviveService.setReviveRemaining(p, 0);
        lethalHit(p, player("hitter"));
        assertFalse(p.m_6084_());
        assertTrue(ReviveService.hasHardcoreLostMarker(p));

        ServerPlayer q = player("lapse"); // its seeded draw (0.90) is above the core-mode chance
        lethalHit(q, player("hitter"));
        assertTrue(ReviveService.isDowned(q));
        // Shortens the timer to 2 ticks: the player is alive after the first and dead after the
        // second.
        q.getPersistentData().m_128405_("JJA_REVIVE_DOWNED_REMAINING_TICKS", 2);
        tick(1);
        assertTrue(q.m_6084_());
        tick(1);
        assertFalse(q.m_6084_(), "not rescued in time");
        // The death's message id tells a timed-out death apart from the hit itself.
        assertEquals("not_rescued_in_time", q.m_21225_().m_19385_());
    }

    // A downed player can't attack, use items or be targeted, and incoming attacks are refused.
    @Test
    void downedPlayerCannotActOrBeTargeted() {
        ServerPlayer p = player("passive");
        ServerPlayer other = player("other");
        lethalHit(p, other);
        Mob mob = JujutsucraftModEntities.SUKUNA.get().m_20615_(p.m_9236_());
        // Added to the level so it can be hit and take a target.
        p.m_9236_().m_7967_(mob);
        float mobHealth = mob.m_21223_();

        p.m_5706_(mob);
        assertEquals(mobHealth, mob.m_21223_(), "attack refused");
        // A one-element array lets the anonymous item record the call.
        boolean[] used = {false};
        // Reaching this item's use code would mean the downed check let the use through.
        Item item = new Item(new Item.Properties()) {
            @Override
            public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                used[0] = true;
                return super.m_7203_(level, player, hand);
            }
        };
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        assertFalse(used[0], "item use refused");
        // The target set here must be dropped at once, so the target reads null.
        mob.m_6710_(p);
        assertNull(mob.m_5448_(), "not targetable");
        float health = p.m_21223_();
        other.m_5706_(p);
        assertEquals(health, p.m_21223_(), "attacks on a downed player are refused");

        // Others keep acting: the same mob still takes damage from a player who is not downed.
        other.m_5706_(mob);
        assertTrue(mob.m_21223_() < mobHealth, "others still act");
    }

    // Holding use on the downed player for the hold time revives them with their food back and spends one revive.
    @Test
    void rescueCompletesAfterTheHoldTime() {
        ServerPlayer target = player("rescued");
        ServerPlayer rescuer = player("rescuer");
        // 17 food before going down; while downed the bar reads 0, and it comes back to 17 on
        // revive.
        target.m_36324_().m_38705_(17);
        lethalHit(target, rescuer);
        assertEquals(0, target.m_36324_().m_38702_(), "the food bar is locked while downed");
        Minecraft.standInBind(rescuer);
        // HOLD_TICKS_REQUIRED - 1 hold packets, each one hold step, leave the target one step
        // short.
        for (int i = 1; i < ReviveService.HOLD_TICKS_REQUIRED; i++) {
            DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(target.m_19879_(), true));
        }
        assertTrue(ReviveService.isDowned(target), "one tick short");
        DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(target.m_19879_(), true));
        assertFalse(ReviveService.isDowned(target));
        // The rescue spends one revive, so 3 becomes 2.
        assertEquals(2, ReviveService.getReviveRemaining(target));
        assertEquals(17, target.m_36324_().m_38702_(), "the food bar comes back");
        assertTrue(rescuer.standInMessages().stream().anyMatch(c -> c.getString().equals("Revived " + target.m_36316_().getName() + ".")));

        // A release restarts the count.
        lethalHit(target, rescuer);
        for (int i = 1; i < ReviveService.HOLD_TICKS_REQUIRED; i++) {
            DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(target.m_19879_(), true));
        }
        // A release clears the count, so the next hold starts again from one step and the target
        // stays downed.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(target.m_19879_(), false));
        DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(target.m_19879_(), true));
        assertTrue(ReviveService.isDowned(target));
    }

    // In core mode the player can't be rescued; activating the core learns RCT, and full health stands them up.
    @Test
    void coreModeActivationLearnsRctAndFullHealthEndsIt() {
        ServerPlayer p = player("core");
        ServerPlayer other = player("hitter");
        // Six Eyes makes core mode possible on a downed hit; the assertion below states it happens
        // about half the time.
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.FlagSixEyes = true);
        // Up to 80 tries, each from full health after clearing any plain downed state, until a hit
        // lands in core mode; at one-half odds all 80 failing has a chance of 0.5^80.
        for (int i = 0; i < 80 && !ReviveService.isCoreMode(p); i++) {
            if (ReviveService.isDowned(p)) ReviveService.setDowned(p, false);
            p.m_21153_(p.m_21233_());
            lethalHit(p, other);
        }
        assertTrue(ReviveService.isCoreMode(p), "six eyes enter core mode half the time");
        Minecraft.standInBind(other);
        // A full hold, enough to rescue a player who is downed in the normal way.
        for (int i = 0; i < ReviveService.HOLD_TICKS_REQUIRED; i++) {
            DordaLinNetworking.PACKETHANDLER.sendToServer(new ReviveHoldPacket(p.m_19879_(), true));
        }
        assertTrue(ReviveService.isDowned(p), "core mode can't be rescued");

        Minecraft.standInBind(p);
        // Awakening the core grants the reverse_cursed_technique_1 advancement checked next.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreAwakenPacket());
        var rct = p.m_20194_().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
        assertTrue(p.m_8960_().m_135996_(rct).m_8193_());
        // Activation applies the reverse cursed technique effect.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new DownedCoreActivatePacket());
        assertTrue(p.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        // Two ticks with the effect are not enough: the player stays down until health is full.
        tick(2);
        assertTrue(ReviveService.isDowned(p));
        // Full health ends core mode on the next tick.
        p.m_21153_(p.m_21233_());
        tick(1);
        assertFalse(ReviveService.isDowned(p), "full health ends core mode");
    }
}
