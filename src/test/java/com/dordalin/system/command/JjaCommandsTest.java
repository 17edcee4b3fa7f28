/*
 * Exercises the /jja command tree by typing whole command lines as players through
 * TestSupport.type and comparing the returned reply lines. The stored values are then read back
 * through the services that own them. Players come from TestSupport.player, and op-level ones from
 * TestSupport.op. The helpers wrap capability access, tab completion, advancement lookup and
 * granting, and mob spawning. Tests that change gamerules or spawn mobs restore or remove them in
 * finally blocks, because those changes live on the server returned by server() rather than on the
 * test's own players.
 */
package com.dordalin.system.command;

import static com.dordalin.TestSupport.op;
import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;

import com.dordalin.entity.rct.PlayerRctDataService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.network.CeEfficiencySyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.domain.PlayerDomainService;
import com.dordalin.world.saveddata.AttackTargetOptOutSavedData;
import com.dordalin.world.saveddata.AttackTargetSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

/** The /jja commands, typed as a player types them. */
class JjaCommandsTest {
    /**
     * The exact first reply line when the dispatcher rejects an argument; a leaf that a non-op may
     * not use gives this same line.
     */
    static final String REFUSED = "Incorrect argument for command";

    /**
     * orElse(null) gives null for a player without the capability, so the field writes in the
     * tests would then throw.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    static String name(ServerPlayer p) { return p.m_36316_().getName(); }

    /**
     * Unlike type, the line here has no leading slash. The dispatcher parses it with the player's
     * own command source, join waits for the suggestions, and only their texts are returned.
     */
    static List<String> complete(ServerPlayer p, String line) {
        CommandDispatcher<CommandSourceStack> d = server().m_129892_().m_82094_();
        return d.getCompletionSuggestions(d.parse(line, p.m_20203_())).join().getList().stream().map(Suggestion::getText).toList();
    }

    static Advancement advancement(String ns, String path) {
        return server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
    }

    /**
     * True once the player's progress for that advancement counts as done.
     */
    static boolean done(ServerPlayer p, String ns, String path) {
        return p.m_8960_().m_135996_(advancement(ns, path)).m_8193_();
    }

    /**
     * Passes every criterion name from the player's progress to m_135988_, which the gated tests
     * use to complete an advancement.
     */
    static void grant(ServerPlayer p, String ns, String path) {
        Advancement adv = advancement(ns, path);
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    /**
     * Offsets only along X, so a mob spawned with dx 10 lies due +X of the player; the itadori
     * check uses this to expect a yaw of -90.
     */
    static Mob spawn(EntityType<? extends Mob> type, ServerPlayer near, double dx) {
        Mob mob = type.m_20615_(near.m_9236_());
        mob.m_6034_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_());
        near.m_9236_().m_7967_(mob);
        return mob;
    }

    // Every /jja get <stat> answers in English, for oneself and (as op) for a named player.
    @Test
    void getStats() {
        ServerPlayer op = op(player("getop"));
        ServerPlayer other = player("getother");
        String n = name(other);
        vars(other).PlayerFame = 55;
        vars(other).PlayerTechniqueUsedNumber = 7;
        PlayerRctDataService.syncAndSetCumulativeRCTHeal(other, 12.5);
        PlayerDomainService.syncAndSetDomainUsed(other, 3);
        // Sets two remaining revives; the get line prints integers like this one without a
        // decimal, while fame and ct_used print with ".0".
        ReviveService.setReviveRemaining(other, 2);
        PlayerDomainService.setSimpleDomainUsed(other, 6);
        PlayerPersistentData.setBfLanded(other, 4);
        // Colour override 3 prints as red; ceColor below ties 5 to purple and none to -1.
        PlayerPersistentData.setCurseEnergyColorOverride(other, 3);
        PlayerPersistentData.setCurtainRadius(other, 9);
        // LinkedHashMap keeps the stats in the listed order, so a failure names the first stat in
        // that order that broke.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("fame", "Fame of " + n + ": 55.0");
        expected.put("ct_used", "Cursed techniques used of " + n + ": 7.0");
        expected.put("rct_healed", "Reverse cursed technique healing of " + n + ": 12.5");
        expected.put("de_used", "Domain expansions used of " + n + ": 3");
        expected.put("remaining_revives", "Remaining revives of " + n + ": 2");
        expected.put("simple_domain_used", "Simple domains used of " + n + ": 6");
        expected.put("bf_landed", "Black flashes landed of " + n + ": 4");
        expected.put("ce_color", "Cursed energy color of " + n + ": red");
        expected.put("curtain_radius", "Curtain radius of " + n + ": 9.0");
        // Each command names the other player and must return exactly one line; the stat key is
        // the failure message.
        expected.forEach((stat, line) -> assertEquals(List.of(line), type(op, "/jja get " + stat + " " + n), stat));

        vars(op).PlayerFame = 8;
        assertEquals(List.of("Your fame: 8.0"), type(op, "/jja get fame"));
        // Without a player name the reply is about the sender, and a player with no colour
        // override prints none.
        assertEquals(List.of("Your cursed energy color: none"), type(op, "/jja get ce_color"));
    }

    // Op-only leaves are refused for a non-op (and not offered to it); the open ones answer.
    @Test
    void opOnlyLeavesRefusedForNonOp() {
        ServerPlayer p = player("nonop");
        for (String line : List.of("/jja get fame", "/jja get talent barrier", "/jja set fame 5", "/jja set remaining_revives 0",
                "/jja set talent ce_pool 300", "/jja set ce_color red", "/jja set default_gamerule")) {
            // Each op-only line, including the set forms, is refused before it runs.
            assertEquals(REFUSED, type(p, line).get(0), line);
        }
        // Nothing was stored: fame stays 0.0 and revives stay above zero.
        assertEquals(0.0, vars(p).PlayerFame);
        assertTrue(ReviveService.getReviveRemaining(p) > 0);
        // remaining_revives is an open leaf, so a non-op gets an answer about itself.
        assertTrue(type(p, "/jja get remaining_revives").get(0).startsWith("Your remaining revives: "));
        List<String> offered = complete(p, "jja get ");
        assertTrue(offered.containsAll(List.of("remaining_revives", "attack_target", "curtain_radius")), offered.toString());
        // Op-only leaves such as fame and talent are not offered in completion either.
        assertFalse(offered.contains("fame") || offered.contains("talent"), offered.toString());
    }

    // Talent flags and stats through /jja get|set talent; ce_pool recomputes max CE, ce_efficiency reaches the client.
    @Test
    void talents() {
        ServerPlayer op = op(player("talop"));
        ServerPlayer other = player("talother");
        String n = name(other);
        // set and get of a talent return the same line, so the reply shows the stored value.
        assertEquals(List.of("Innate barrier talent of " + n + ": true"), type(op, "/jja set talent barrier true " + n));
        assertTrue(PlayerPersistentData.hasInnateBarrierTalent(other));
        assertEquals(List.of("Innate barrier talent of " + n + ": true"), type(op, "/jja get talent barrier " + n));
        // Without a name the set applies to the sender, and the reply uses the "Your" form.
        assertEquals(List.of("Your innate reverse cursed technique talent: false"), type(op, "/jja set talent rct false"));
        assertEquals(List.of("Your innate reverse cursed technique talent: false"), type(op, "/jja get talent rct"));
        assertEquals(List.of("Innate reverse cursed technique output talent of " + n + ": true"),
                type(op, "/jja set talent rct_output true " + n));
        assertTrue(PlayerPersistentData.hasInnateRctOutputTalent(other));
        assertEquals(List.of("Innate prodigy talent of " + n + ": true"), type(op, "/jja set talent prodigy true " + n));
        assertTrue(PlayerPersistentData.hasInnateProdigyTalent(other));

        double maxBefore = vars(other).PlayerCursePowerMAX;
        // Saves the pool-talent gamerule as a string so it can be put back after the set is run
        // with the rule on.
        GameRules.Value<?> poolRule = server().m_129900_().standInRule("dordaLinInnateCEPoolTalent");
        String poolRuleWas = poolRule.m_5831_();
        try {
            poolRule.standInSet("true");
            assertEquals(List.of("Cursed energy pool talent of " + n + ": 400"), type(op, "/jja set talent ce_pool 400 " + n));
        } finally {
            // Restores the saved value even if the command or assertion fails, since the rule
            // lives on the server, not on this player.
            poolRule.standInSet(poolRuleWas);
        }
        assertEquals(400, PlayerPersistentData.getCePool(other));
        // A pool of 400 is written to PlayerCursePowerFormer, and max cursed energy is recomputed
        // above its earlier value.
        assertEquals(400.0, vars(other).PlayerCursePowerFormer);
        assertTrue(vars(other).PlayerCursePowerMAX > maxBefore, "max cursed energy recomputed");
        assertEquals(List.of("Cursed energy pool talent of " + n + ": 400"), type(op, "/jja get talent ce_pool " + n));

        assertEquals(List.of("Cursed energy efficiency of " + n + ": 1.5"), type(op, "/jja set talent ce_efficiency 1.5 " + n));
        assertEquals(1.5, PlayerPersistentData.getCeEfficiency(other));
        List<Object> sent = DordaLinNetworking.PACKETHANDLER.getSentTo(other);
        // The newest packet queued for the other player must be the efficiency sync, so the client
        // learns the new 1.5.
        assertTrue(sent.get(sent.size() - 1) instanceof CeEfficiencySyncPacket, "synced to the client");
        assertEquals(List.of("Cursed energy efficiency of " + n + ": 1.5"), type(op, "/jja get talent ce_efficiency " + n));

        assertEquals(List.of("Black flash talent of " + n + ": 0.3"), type(op, "/jja set talent bf_rate 0.3 " + n));
        // The command stores 997 for 0.3 while get prints 0.3 back, so it converts between the
        // typed value and the stored form.
        assertEquals(997, PlayerPersistentData.getBfRate(other));
        assertEquals(List.of("Black flash talent of " + n + ": 0.3"), type(op, "/jja get talent bf_rate " + n));
    }

    // Out-of-bounds values and more than one decimal are refused, and nothing is stored.
    @Test
    void boundsRefused() {
        ServerPlayer p = op(player("bounds"));
        PlayerPersistentData.setCePool(p, 200);
        PlayerPersistentData.setCeEfficiency(p, 1.0);
        ReviveService.setReviveRemaining(p, 2);
        // The range messages come from the argument types: ce_pool takes 100 to 400,
        // remaining_revives 0 to 3, ce_efficiency at most 2.0.
        assertEquals("Integer must not be less than 100, found 99", type(p, "/jja set talent ce_pool 99").get(0));
        assertEquals("Integer must not be more than 400, found 401", type(p, "/jja set talent ce_pool 401").get(0));
        assertEquals("Integer must not be more than 3, found 4", type(p, "/jja set remaining_revives 4").get(0));
        assertEquals("Integer must not be less than 0, found -1", type(p, "/jja set remaining_revives -1").get(0));
        assertEquals("Double must not be more than 2.0, found 2.5", type(p, "/jja set talent ce_efficiency 2.5").get(0));
        // 1.25 is inside the range but fails the command's own one-decimal check, whose reply is
        // the whole output rather than a parse error.
        assertEquals(List.of("Value must have at most 1 decimal place (e.g. 0.1, 1.5)."), type(p, "/jja set talent ce_efficiency 1.25"));
        // After every refusal the earlier values 200, 2 and 1.0 are still in place.
        assertEquals(200, PlayerPersistentData.getCePool(p));
        assertEquals(2, ReviveService.getReviveRemaining(p));
        assertEquals(1.0, PlayerPersistentData.getCeEfficiency(p));
    }

    // /jja set <stat> <value> <player> stores each value, never the sender's for a player not online; 20 domain
    // expansions grant the selective sure-hit advancement.
    @Test
    void setStats() {
        ServerPlayer op = op(player("setop"));
        ServerPlayer other = player("setother");
        String n = name(other);
        // Each key is "arguments|expected reply", and the supplier reads the value where it is
        // stored.
        Map<String, DoubleSupplier> stored = new LinkedHashMap<>();
        stored.put("fame 120|Set fame of " + n + " to 120.0", () -> vars(other).PlayerFame);
        stored.put("ct_used 7|Set cursed techniques used of " + n + " to 7.0", () -> vars(other).PlayerTechniqueUsedNumber);
        stored.put("rct_healed 10.5|Set reverse cursed technique healing of " + n + " to 10.5",
                () -> PlayerRctDataService.getCumulativeRCTHeal(other));
        stored.put("remaining_revives 1|Set remaining revives of " + n + " to 1", () -> ReviveService.getReviveRemaining(other));
        stored.put("simple_domain_used 2|Set simple domains used of " + n + " to 2", () -> PlayerDomainService.getSimpleDomainUsed(other));
        stored.put("bf_landed 4|Set black flashes landed of " + n + " to 4", () -> PlayerPersistentData.getBfLanded(other));
        stored.put("curtain_radius 6|Set curtain radius of " + n + " to 6.0", () -> PlayerPersistentData.getCurtainRadius(other));
        stored.forEach((cmd, value) -> {
            // split takes a regex, so the pipe is escaped; unescaped it would match the empty
            // string and split between every character.
            String[] parts = cmd.split("\\|");
            assertEquals(List.of(parts[1]), type(op, "/jja set " + parts[0] + " " + n));
            // The second word of the arguments is the typed value, e.g. "rct_healed 10.5" must
            // leave 10.5 stored.
            assertEquals(Double.parseDouble(parts[0].split(" ")[1]), value.getAsDouble(), parts[0]);
        });

        assertFalse(done(other, "dordalin", "de_selective_surehit"));
        // Setting 20 domain expansions also grants de_selective_surehit, which was not done
        // before.
        assertEquals(List.of("Set domain expansions used of " + n + " to 20"), type(op, "/jja set de_used 20 " + n));
        assertEquals(20, PlayerDomainService.getDomainUsed(other));
        assertTrue(done(other, "dordalin", "de_selective_surehit"));
        // With no name the sender's own fame is set.
        assertEquals(List.of("Set your fame to 3.0"), type(op, "/jja set fame 3"));
        assertEquals(3.0, vars(op).PlayerFame);
        // A name matching no online player returns only this line, and the sender's fame stays
        // 3.0.
        assertEquals(List.of("Only players can use this command."), type(op, "/jja set fame 50 Nobody"));
        assertEquals(3.0, vars(op).PlayerFame, "a player who is not online leaves the sender's fame alone");
    }

    // Another player's curtain radius needs op; one's own name passes.
    @Test
    void curtainRadiusOfAnotherNeedsOp() {
        ServerPlayer a = player("curtaina");
        ServerPlayer b = player("curtainb");
        PlayerPersistentData.setCurtainRadius(b, 5);
        // A non-op naming another player is refused and b keeps radius 5.
        assertEquals(List.of("You do not have permission to use this command."), type(a, "/jja set curtain_radius 12 " + name(b)));
        assertEquals(5.0, PlayerPersistentData.getCurtainRadius(b));
        // Naming oneself passes without op.
        assertEquals(List.of("Set curtain radius of " + name(a) + " to 12.0"), type(a, "/jja set curtain_radius 12 " + name(a)));
        op(a);
        // After op(a) the same line changes b's radius to 12.0.
        assertEquals(List.of("Set curtain radius of " + name(b) + " to 12.0"), type(a, "/jja set curtain_radius 12 " + name(b)));
        assertEquals(12.0, PlayerPersistentData.getCurtainRadius(b));
    }

    // /jja set ce_color stores a known colour, refuses an unknown one, and offers the six names.
    @Test
    void ceColor() {
        ServerPlayer op = op(player("colorop"));
        ServerPlayer other = player("colorother");
        String n = name(other);
        // Set.copyOf ignores the order of the suggestions and checks the six names only.
        assertEquals(Set.of("none", "blue", "orange", "red", "green", "purple"), Set.copyOf(complete(op, "jja set ce_color ")));
        assertEquals(List.of("Set cursed energy color of " + n + " to purple"), type(op, "/jja set ce_color purple " + n));
        assertEquals(5, PlayerPersistentData.getCurseEnergyColorOverride(other));
        assertEquals(List.of("Cursed energy color of " + n + ": purple"), type(op, "/jja get ce_color " + n));
        assertEquals(List.of("Unknown cursed energy color. Use none, blue, orange, red, green or purple."),
                type(op, "/jja set ce_color pink " + n));
        assertEquals(5, PlayerPersistentData.getCurseEnergyColorOverride(other));
        assertEquals(List.of("Set your cursed energy color to none"), type(op, "/jja set ce_color none"));
        // none stores -1.
        assertEquals(-1, PlayerPersistentData.getCurseEnergyColorOverride(op));
    }

    // /jja set attack_target <name> toggles the caller's list and its opt-out mirror; /jja get attack_target lists it.
    @Test
    void attackTargetToggles() {
        ServerPlayer a = player("atka");
        ServerPlayer b = player("atkb");
        // Both lists are read from the saved data of the level server().m_129783_() returns, so
        // their state is shared by everyone on that server.
        var data = AttackTargetSavedData.get(server().m_129783_());
        var optOut = AttackTargetOptOutSavedData.get(server().m_129783_());
        // Online player names are offered as completions.
        assertTrue(complete(a, "jja set attack_target ").contains(name(b)));
        assertEquals(List.of("Your Attack Target List is empty."), type(a, "/jja get attack_target"));
        assertEquals(List.of("Added " + name(b) + " to your attack target list"), type(a, "/jja set attack_target " + name(b)));
        assertTrue(data.isTargetedBy(a.m_20148_(), b.m_20148_()));
        // Adding b leaves b not opted out.
        assertFalse(optOut.isOptedOut(a.m_20148_(), b.m_20148_()));
        assertEquals(List.of("Your Attack Target List (1):", "- " + name(b)), type(a, "/jja get attack_target"));
        // A second set for the same name removes b and records an opt-out, so the opt-out list
        // mirrors removal.
        assertEquals(List.of("Removed " + name(b) + " from your attack target list"), type(a, "/jja set attack_target " + name(b)));
        assertFalse(data.isTargetedBy(a.m_20148_(), b.m_20148_()));
        assertTrue(optOut.isOptedOut(a.m_20148_(), b.m_20148_()));
    }

    // A selector or an unknown name is refused and the list stays empty.
    @Test
    void attackTargetRefusesSelectorAndUnknownName() {
        ServerPlayer a = player("atksel");
        // A second player is online, so the selectors below would have someone to match.
        player("atkbystander");
        // Both selectors fail at parse with the trailing-data error, before any player lookup.
        assertEquals("Expected whitespace to end one argument, but found trailing data", type(a, "/jja set attack_target @a").get(0));
        assertEquals("Expected whitespace to end one argument, but found trailing data", type(a, "/jja set attack_target @p").get(0));
        // A plain unknown name does parse and gets the command's own not-found reply.
        assertEquals(List.of("Player 'Nobody' not found."), type(a, "/jja set attack_target Nobody"));
        // Nothing was added for any of the three attempts.
        assertTrue(AttackTargetSavedData.get(server().m_129783_()).getTargetsOf(a.m_20148_()).isEmpty());
    }

    // /jja set default_gamerule applies the recommended rules through the server's gamerule command.
    @Test
    void defaultGamerule() {
        GameRules rules = server().m_129900_();
        // Map.of has no set order, which is fine since each rule is compared by key.
        Map<String, String> expected = Map.of("jujutsuUpgradeDifficulty", "3", "keepInventory", "true", "spawnRadius", "0",
                "doEntityDrops", "false", "doMobLoot", "false", "doTileDrops", "false", "dordaLinSixEyesDropChance", "100",
                "doWeatherCycle", "false", "dordaLinDaySpeed", "3", "dordaLinNightSpeed", "0");
        Map<String, String> before = new LinkedHashMap<>();
        // Snapshots every affected rule as a string so the finally block can restore them.
        expected.keySet().forEach(k -> before.put(k, rules.standInRule(k).m_5831_()));
        try {
            // Moves two rules away from the expected values, so the command must actually change
            // them.
            rules.standInRule("keepInventory").standInSet("false");
            rules.standInRule("dordaLinDaySpeed").standInSet("1");
            assertEquals(List.of("Default gamerules applied."), type(op(player("rules")), "/jja set default_gamerule"));
            expected.forEach((k, v) -> assertEquals(v, rules.standInRule(k).m_5831_(), k));
        } finally {
            // Restores each rule even when an assertion fails, because the rules belong to the
            // server.
            before.forEach((k, v) -> rules.standInRule(k).standInSet(v));
        }
    }

    // /jja ct itadori|yuta|miguel|naoya answer only a player using that technique.
    @Test
    void ctCommandsGatedOnTechnique() {
        ServerPlayer p = player("ct");
        p.m_7678_(-4000.5, 64, 4000.5, 0, 0);
        // With the default technique all four subcommands are refused at parse.
        for (String ct : List.of("itadori", "yuta", "miguel", "naoya")) assertEquals(REFUSED, type(p, "/jja ct " + ct).get(0), ct);

        vars(p).PlayerCurseTechnique = 21;
        assertEquals(List.of("No Todo Aoi found nearby."), type(p, "/jja ct itadori"));
        Mob todo = spawn(JujutsucraftModEntities.TODO_AOI.get(), p, 10);
        try {
            assertEquals(List.of("Found Todo Aoi nearby; now facing him."), type(p, "/jja ct itadori"));
            assertEquals(-90.0F, p.m_146908_(), 0.01F, "facing +X");
        } finally {
            todo.m_146870_();
        }

        vars(p).PlayerCurseTechnique = 5;
        p.getPersistentData().m_128347_("JJA_RIKA_2_STORED_CURSE_POWER", 12.5);
        // The stored 12.5 is printed with two decimals.
        assertEquals(List.of("rika_2 stored curse power: 12.50"), type(p, "/jja ct yuta"));
        vars(p).PlayerCurseTechnique = 30;
        assertEquals(List.of("smoothPrayerSong: true"), type(p, "/jja ct miguel"));
        // Technique 30 opens miguel, and the reply shows the flag the command sets.
        assertTrue(PlayerPersistentData.getBoolean(p, "SMOOTH_PRAYER_SONG"));
        vars(p).PlayerCurseTechnique2 = 19;
        // naoya is gated on PlayerCurseTechnique2 being 19 and flips its flag on each call: true,
        // then false.
        assertEquals(List.of("naoyaFastFrames: true"), type(p, "/jja ct naoya"));
        assertEquals(List.of("naoyaFastFrames: false"), type(p, "/jja ct naoya"));
    }

    // /jja ct gojo <player> [withNearby] needs the Gojo technique and the gojo_teleport advancement; it lands
    // next to the player, brings nearby players along and sets the teleport cooldown.
    @Test
    void gojoTeleport() {
        ServerPlayer gojo = player("gojo");
        ServerPlayer friend = player("gojofriend");
        ServerPlayer target = player("gojotarget");
        // The friend is one block +X of gojo, and the target is 200 blocks away on both X and Z.
        gojo.m_6021_(5000.5, 64, 5000.5);
        friend.m_6021_(5001.5, 64, 5000.5);
        target.m_6021_(5200.5, 64, 5200.5);
        String line = "/jja ct gojo " + name(target) + " true";
        // Without technique 2 the line is refused at parse.
        assertEquals(REFUSED, type(gojo, line).get(0));
        vars(gojo).PlayerCurseTechnique = 2;
        // With the technique but no advancement the command answers and gojo stays at X 5000.5.
        assertEquals(List.of("You have not mastered this technique yet."), type(gojo, line));
        assertEquals(5000.5, gojo.m_20185_());

        grant(gojo, "dordalin", "gojo_teleport");
        // A successful teleport returns no reply lines.
        assertEquals(List.of(), type(gojo, line));
        assertTrue(gojo.m_20182_().m_82554_(target.m_20182_()) <= 3, "next to the target");
        // The friend lands at gojo's new X plus 1, keeping its offset within 1e-9.
        assertEquals(gojo.m_20185_() + 1, friend.m_20185_(), 1e-9, "nearby player kept its offset");
        // The teleport applies the teleport cooldown effect to gojo.
        assertTrue(gojo.m_21023_(DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get()));
    }

    // /jja ct megumi <shikigami> dismisses only the caller's own shikigami of that kind, once mastered; it is suggested.
    @Test
    void megumiDismissesOwnShikigami() {
        ServerPlayer megumi = player("megumi");
        ServerPlayer rival = player("rival");
        megumi.m_6021_(-3000.5, 64, 3000.5);
        // Both Nue spawn near megumi, at +2 and +3 on X; only the first is owned by megumi.
        Mob own = spawn(JujutsucraftModEntities.NUE.get(), megumi, 2);
        Mob theirs = spawn(JujutsucraftModEntities.NUE.get(), megumi, 3);
        own.getPersistentData().m_128362_("OWNER_UUID", megumi.m_20148_());
        theirs.getPersistentData().m_128362_("OWNER_UUID", rival.m_20148_());
        try {
            // Refused at parse until the technique is 6.
            assertEquals(REFUSED, type(megumi, "/jja ct megumi nue").get(0));
            vars(megumi).PlayerCurseTechnique = 6;
            // With technique 6 but without skill_nue, the command answers with the progression
            // message and nothing is suggested.
            assertEquals(List.of("You have not completed the required progression for this shikigami."), type(megumi, "/jja ct megumi nue"));
            assertEquals(List.of(), complete(megumi, "jja ct megumi "));
            grant(megumi, "jujutsucraft", "skill_nue");
            assertEquals(List.of("nue"), complete(megumi, "jja ct megumi "));
            // Only the owned Nue is killed: own reports true from m_213877_ and theirs false.
            assertEquals(List.of("Killed 1 shikigami matching 'nue'."), type(megumi, "/jja ct megumi nue"));
            assertTrue(own.m_213877_());
            assertFalse(theirs.m_213877_());
            // With the owned Nue gone, a repeat finds no match.
            assertEquals(List.of("No owned shikigami matching 'nue' found nearby."), type(megumi, "/jja ct megumi nue"));
        } finally {
            // Only the rival's Nue is removed here, since megumi's own was already killed by the
            // command.
            theirs.m_146870_();
        }
    }
}
