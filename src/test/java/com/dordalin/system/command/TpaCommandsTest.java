/*
 * Drives the teleport-request commands through typed chat commands and checks the exact reply
 * texts and where players end up. The `at` helper makes a fresh player at given coordinates,
 * `name` gives the string used as the command argument, and `last` reads the newest message a
 * player has received. `type` returns only the sender's own replies, so the other party's notice
 * is read with `last`. All tests share one server, so each uses its own player prefixes and
 * far-apart spots, and the game-rule test restores the rule it changes.
 */
package com.dordalin.system.command;

import static com.dordalin.TestSupport.op;
import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** /tpa, /tpahere and /tpaccept. */
class TpaCommandsTest {
    static String name(ServerPlayer p) { return p.m_36316_().getName(); }

    static String last(ServerPlayer p) {
        var all = p.standInMessages();
        // Assumes at least one message has arrived; an empty list has no last element to read.
        return all.get(all.size() - 1).getString();
    }

    static ServerPlayer at(String prefix, double x, double y, double z) {
        ServerPlayer p = player(prefix);
        p.m_6021_(x, y, z);
        return p;
    }

    // /tpa brings the requester to the target on /tpaccept; /tpahere brings the target to the requester.
    @Test
    void tpaAndTpahere() {
        ServerPlayer a = at("tpa", 10.5, 64, 10.5);
        ServerPlayer b = at("tpb", 300.5, 70, -50.5);
        assertEquals(List.of("Teleport request sent to " + name(b) + "."), type(a, "/tpa " + name(b)));
        assertEquals(name(a) + " asks to teleport to you. [Click to accept]", last(b));
        // The bare form accepts the single pending request here, a's /tpa.
        assertEquals(List.of("Teleport request with " + name(a) + " accepted."), type(b, "/tpaccept"));
        assertEquals("You were teleported.", last(a));
        // Accepting a /tpa moves the requester: a now stands exactly on b's spot, 300.5, 70.0,
        // -50.5.
        assertEquals(List.of(300.5, 70.0, -50.5), List.of(a.m_20185_(), a.m_20186_(), a.m_20189_()));

        // b is moved away first, so the check below proves that b travelled to a rather than
        // staying where a landed.
        b.m_6021_(-70.5, 80, 20.5);
        assertEquals(List.of("Request sent to " + name(b) + " to teleport to you."), type(a, "/tpahere " + name(b)));
        assertEquals(name(a) + " asks you to teleport to them. [Click to accept]", last(b));
        // With /tpahere the replies swap: the moved target b gets "You were teleported." and the
        // requester a gets the accepted notice.
        assertEquals(List.of("You were teleported."), type(b, "/tpaccept " + name(a)));
        assertEquals("Teleport request with " + name(b) + " accepted.", last(a));
        assertEquals(List.of(300.5, 70.0, -50.5), List.of(b.m_20185_(), b.m_20186_(), b.m_20189_()));
    }

    // Accept with no request, a request to oneself or an unknown player, and a domain hold are refused.
    @Test
    void tpaRefusals() {
        ServerPlayer a = at("tpra", 20.5, 64, 20.5);
        ServerPlayer b = at("tprb", -20.5, 64, -20.5);
        assertEquals(List.of("You have no pending teleport requests."), type(b, "/tpaccept"));
        // The named form has its own refusal, distinct from the bare form's.
        assertEquals(List.of("You have no pending teleport request from that player."), type(b, "/tpaccept " + name(a)));
        assertEquals(List.of("You cannot send a teleport request to yourself."), type(a, "/tpa " + name(a)));
        assertEquals(List.of("Player not found."), type(a, "/tpa Nobody"));

        // The reply is ignored; this only leaves a request from a pending for b.
        type(a, "/tpa " + name(b));
        // The hold is added after the request was sent, so the check happens again when the
        // request is accepted.
        a.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
        assertEquals(List.of(name(a) + " cannot be teleported while held by a domain."), type(b, "/tpaccept"));
        assertEquals("You cannot be teleported while held by a domain.", last(a));
        assertEquals(List.of("You cannot send a teleport request while held by a domain."), type(a, "/tpa " + name(b)));
        // a's x is still 20.5, so the refused accept moved no one.
        assertEquals(20.5, a.m_20185_());
    }

    // The dordaLinEnableTPA game rule switches all three commands off.
    @Test
    void disabledByGameRule() {
        ServerPlayer admin = op(player("tpadmin"));
        ServerPlayer a = player("tpoff");
        // The server outlives this test, so the rule's current value is saved and put back in the
        // finally block.
        boolean was = server().m_129900_().m_46207_(DordaLinGameRules.ENABLE_TPA);
        try {
            type(admin, "/gamerule dordaLinEnableTPA false");
            for (String line : List.of("/tpa ", "/tpahere ", "/tpaccept ")) {
                // Each command keeps a trailing space so the name can be appended; the third
                // argument labels which command failed.
                assertEquals(List.of("Teleport requests are disabled on this server."), type(a, line + name(admin)), line);
            }
            // a has no request pending, yet the disabled message wins over "no pending requests",
            // so the rule is checked first.
            assertEquals(List.of("Teleport requests are disabled on this server."), type(a, "/tpaccept"));
        } finally {
            // Concatenating the boolean writes "true" or "false", the form /gamerule takes.
            type(admin, "/gamerule dordaLinEnableTPA " + was);
        }
    }

    // A request older than a minute (1200 ticks) has expired and moves no one.
    @Test
    void expiredRequest() {
        ServerPlayer a = at("tpexa", 40.5, 64, 40.5);
        ServerPlayer b = at("tpexb", -40.5, 64, -40.5);
        type(a, "/tpa " + name(b));
        // After 1200 ticks the request is refused as expired.
        for (int i = 0; i < 1200; i++) server().standInTick();
        assertEquals(List.of("That teleport request has expired."), type(b, "/tpaccept " + name(a)));
        // a's x is unchanged at 40.5, so nobody was moved.
        assertEquals(40.5, a.m_20185_());
    }
}
