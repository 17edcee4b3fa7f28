/*
 * Static command handlers read and write per-player counters: the RCT heal total, domain and
 * simple-domain uses, remaining revives, BF landed, fame and technique uses. They also manage an
 * attack target list owned by the command's caller. Each get/set pair resolves its player through
 * DordaLinCommands and stops with the only_players key when none comes back. The pair then goes
 * through the matching service or the JujutsucraftModVariables player capability, and replies with
 * a .self or .other translation key. The attack-target handlers keep two saved-data stores,
 * fetched from the server's level, written in step for the same caster and target pair. Every path
 * returns 1, whether it succeeded or reported an error.
 */
package com.dordalin.system.command;

import com.dordalin.entity.rct.PlayerRctDataService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.domain.PlayerDomainService;
import com.dordalin.world.saveddata.AttackTargetOptOutSavedData;
import com.dordalin.world.saveddata.AttackTargetSavedData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static handlers and no fields; each value these commands touch is stored by the
 * services, the player capability or the saved data that the handler calls into.
 */
public class StatCommands {

    /**
     * Delegates to DordaLinCommands so that every handler here resolves its target the same
     * way.
     */
    private static DordaLinCommands.TargetServerPlayerOrSelf resolveTargetServerPlayerOrSelf(
            CommandContext<CommandSourceStack> context) {
        return DordaLinCommands.resolveTargetServerPlayerOrSelf(context);
    }

    // ==================== RCT Healed ====================
    public static int getRCTHealed(CommandContext<CommandSourceStack> context) {
        // Each resolver-based handler starts the same way: resolve, then report only_players and
        // return 1 if no ServerPlayer came back, before any argument is read or any data is
        // touched.
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        double healed = PlayerRctDataService.getCumulativeRCTHeal(target);
        // The .other key takes the target's name first and the value second, while the .self key
        // takes only the value, so each branch below must keep its argument order in line with its
        // key.
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.rct_healed.get.other" : "jja.command.jja.rct_healed.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), healed),
                    false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, healed), false);
        }
        return 1;
    }

    public static int setRCTHealed(CommandContext<CommandSourceStack> context) {
        // Writes through PlayerRctDataService, the same service getRCTHealed reads from.
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // The "value" name must match the argument node registered for this command; the double is
        // handed to the service as given, with no clamping in this method.
        double value = DoubleArgumentType.getDouble(context, "value");
        PlayerRctDataService.syncAndSetCumulativeRCTHeal(target, value);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.rct_healed.set.other" : "jja.command.jja.rct_healed.set.self";

        // Set replies pass true as the second argument and get replies pass false; keep that split
        // when adding a new pair.
        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value),
                    true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== Domain Used ====================
    public static int getDomainUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // Domain uses come back as an int, unlike the double RCT total, so this reply formats a
        // whole number.
        int used = PlayerDomainService.getDomainUsed(target);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.de_used.get.other" : "jja.command.jja.de_used.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(),
                    used), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, used), false);
        }
        return 1;
    }

    public static int setDomainUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        int value = IntegerArgumentType.getInteger(context, "value");
        // This setter goes through syncAndSetDomainUsed, whereas setSimpleDomainUsed below calls a
        // plain setSimpleDomainUsed on the same service.
        PlayerDomainService.syncAndSetDomainUsed(target, value);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.de_used.set.other" : "jja.command.jja.de_used.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    public static int getRemainingRevives(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // Remaining revives are read from ReviveService, which setRemainingRevives below also
        // writes to.
        int remaining = ReviveService.getReviveRemaining(target);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.remaining_revives.get.other" : "jja.command.jja.remaining_revives.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(),
                    remaining), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, remaining), false);
        }
        return 1;
    }

    public static int setRemainingRevives(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        int value = IntegerArgumentType.getInteger(context, "value");
        ReviveService.setReviveRemaining(target, value);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.remaining_revives.set.other" : "jja.command.jja.remaining_revives.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== Simple Domain Used ====================
    public static int getSimpleDomainUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // The simple-domain counter is a separate value on PlayerDomainService from the one
        // getDomainUsed reads.
        int used = PlayerDomainService.getSimpleDomainUsed(target);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.simple_domain_used.get.other" : "jja.command.jja.simple_domain_used.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(),
                    used), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, used), false);
        }
        return 1;
    }

    public static int setSimpleDomainUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        int value = IntegerArgumentType.getInteger(context, "value");
        PlayerDomainService.setSimpleDomainUsed(target, value);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.simple_domain_used.set.other" : "jja.command.jja.simple_domain_used.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== BF Landed ====================
    public static int getBfLanded(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // The local is named used but holds the BF landed count from PlayerPersistentData.
        int used = PlayerPersistentData.getBfLanded(target);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.bf_landed.get.other" : "jja.command.jja.bf_landed.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), used),
                    false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, used), false);
        }
        return 1;
    }

    public static int setBfLanded(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        int value = IntegerArgumentType.getInteger(context, "value");
        // The int argument is stored through PlayerPersistentData, which getBfLanded reads back.
        PlayerPersistentData.setBfLanded(target, value);
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.bf_landed.set.other" : "jja.command.jja.bf_landed.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== Fame ====================
    public static int getFame(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // Starts at 0 so that a Throwable from the capability lookup is swallowed and the reply
        // shows 0 instead of the command failing.
        double fame = 0;
        try {
            // When the capability is absent, orElse supplies a new PlayerVariables, so the fame
            // shown is whatever that fresh instance holds.
            var vars = target
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            fame = vars.PlayerFame;
        } catch (Throwable t) {
            /* ignore */ }

        String msgKey = result.hasPlayerArg() ? "jja.command.jja.fame.get.other" : "jja.command.jja.fame.get.self";
        // Copied into f because fame is reassigned inside the try and so is not effectively final,
        // which the reply lambdas require of captured locals.
        double f = fame;

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), f), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, f), false);
        }
        return 1;
    }

    public static int setFame(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        double value = DoubleArgumentType.getDouble(context, "value");

        try {
            // The write runs only inside ifPresent; the field is assigned before
            // syncPlayerVariables(target) is called, so that call sees the new value.
            target.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null)
                    .ifPresent(capability -> {
                        var vars = capability;
                        vars.PlayerFame = value;
                        vars.syncPlayerVariables(target);
                    });
        } catch (Throwable t) {
            /* ignore */ }

        // Reached whether the capability was present or not, and whether the write threw, so the
        // confirmation is sent in all of those cases.
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.fame.set.other" : "jja.command.jja.fame.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== Technique Used ====================
    public static int getTechniqueUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        // Same pattern as getFame: 0 stays in place if the lookup throws, and a missing capability
        // reads from a fresh PlayerVariables.
        double val = 0;
        try {
            var vars = target
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            val = vars.PlayerTechniqueUsedNumber;
        } catch (Throwable t) {
            /* ignore */ }

        // v mirrors val for the same effectively-final capture rule that f serves in getFame.
        double v = val;
        String msgKey = result.hasPlayerArg() ? "jja.command.jja.ct_used.get.other" : "jja.command.jja.ct_used.get.self";

        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), v),
                    false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, v), false);
        }
        return 1;
    }

    public static int setTechniqueUsed(CommandContext<CommandSourceStack> context) {
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        double value = DoubleArgumentType.getDouble(context, "value");

        try {
            target.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null)
                    .ifPresent(capability -> {
                        var vars = capability;
                        // The technique-use field is set on the live capability and then synced,
                        // in the same order as setFame.
                        vars.PlayerTechniqueUsedNumber = value;
                        vars.syncPlayerVariables(target);
                    });
        } catch (Throwable t) {
            /* ignore */ }

        String msgKey = result.hasPlayerArg() ? "jja.command.jja.ct_used.set.other" : "jja.command.jja.ct_used.set.self";

        if (result.hasPlayerArg()) {
            context.getSource()
                    .m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        }
        return 1;
    }

    // ==================== Attack Target ====================
    public static int getAttackTarget(CommandContext<CommandSourceStack> context) {
        try {
            // Lists the caller's own targets and takes no player argument; any Throwable,
            // including one from obtaining the caller or the server, ends in the single generic
            // error line.
            ServerPlayer caster = context.getSource().m_81375_();
            MinecraftServer server = context.getSource().m_81377_();
            // All three attack-target handlers fetch their stores from this same level, so they
            // read and write one shared set of data.
            ServerLevel level = server.m_129783_();
            var data = AttackTargetSavedData.get(level);
            AttackTargetOptOutSavedData.get(level);

            // Keyed by the caller's UUID, so each caller sees only the entries they created with
            // set or toggle.
            Set<UUID> players = data.getTargetsOf(caster.m_20148_());

            if (players.isEmpty()) {
                context.getSource().m_288197_(() -> Component.m_237113_("Your Attack Target List is empty."), false);
                return 1;
            }

            // The header counts the set before the loop prints one line per UUID; e.g. two targets
            // give a header ending "(2):" followed by two "- " lines.
            context.getSource().m_288197_(
                    () -> Component.m_237113_("Your Attack Target List (" + players.size() + "):"), false);

            for (UUID uuid : players) {
                // Defaults to the UUID text and is replaced only when the profile cache returns an
                // entry, so a target never seen by the cache still prints as its raw UUID.
                String name = uuid.toString();
                Optional<GameProfile> cached = server.m_129927_().m_11002_(uuid);
                if (cached.isPresent()) {
                    name = cached.get().getName();
                }
                // A new final copy is taken each iteration because name is reassigned above and
                // the reply lambda can capture only effectively final locals.
                String displayName = name;
                context.getSource().m_288197_(() -> Component.m_237113_("- " + displayName), false);
            }

        } catch (Throwable t) {
            context.getSource().m_81352_(Component.m_237113_("Error retrieving attack target list."));
        }
        return 1;
    }

    public static int setAttackTarget(CommandContext<CommandSourceStack> context) {
        // The target comes from the shared resolver, but the list owner is always the source's
        // player, so entries are keyed caster first, then target.
        var result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        boolean value = BoolArgumentType.getBool(context, "value");
        CommandSourceStack source = context.getSource();

        try {
            ServerPlayer caster = source.m_81375_();
            MinecraftServer server = source.m_81377_();
            ServerLevel level = server.m_129783_();
            var data = AttackTargetSavedData.get(level);
            var optOutData = AttackTargetOptOutSavedData.get(level);

            // If the opt-out write below throws, this targeting write has already been applied and
            // the catch only reports an error.
            data.set(caster.m_20148_(), target.m_20148_(), value);
            // Sync opt-out data: non-targeted = true (opt-out), targeted = false (opt-in)
            if (value) {
                optOutData.set(caster.m_20148_(), target.m_20148_(), false);
            } else {
                optOutData.set(caster.m_20148_(), target.m_20148_(), true);
            }
            // The wording follows the requested value, not the prior state, so setting true on a
            // pair already targeted still reports Added.
            if (value)
                source.m_288197_(
                        () -> Component.m_237113_("Added " + target.m_7755_().getString() + " to your attack target list"),
                        true);
            else
                source.m_288197_(() -> Component
                        .m_237113_("Removed " + target.m_7755_().getString() + " from your attack target list"), true);

        } catch (Exception e) {
            // Only Exception is caught here, unlike the Throwable catch in getAttackTarget, so an
            // Error escapes this handler.
            source.m_81352_(Component.m_237113_("Error updating attack target."));
        }
        return 1;
    }

    public static int toggleAttackTarget(CommandContext<CommandSourceStack> context) {
        // Takes a plain string rather than going through the shared resolver, so the target must
        // be found by that name among the server's players; an empty name reuses the only_players
        // key.
        String name = StringArgumentType.getString(context, "player");

        if (name == null || name.isEmpty()) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }
        // Anything starting with @ is refused before any lookup, so selector syntax never reaches
        // the name lookup below.
        if (name.startsWith("@")) {
            context.getSource().m_81352_(Component.m_237113_("Player name only; selectors are not allowed."));
            return 1;
        }

        CommandSourceStack source = context.getSource();

        try {
            ServerPlayer caster = source.m_81375_();
            MinecraftServer server = source.m_81377_();
            // A null result stops the command with a not-found message before either saved-data
            // store is fetched.
            ServerPlayer target = server.m_6846_().m_11255_(name);

            if (target == null) {
                source.m_81352_(Component.m_237113_("Player '" + name + "' not found."));
                return 1;
            }

            ServerLevel level = server.m_129783_();
            var data = AttackTargetSavedData.get(level);
            var optOutData = AttackTargetOptOutSavedData.get(level);

            // The new state is the negation of the current one; e.g. a player not targeted now
            // gives newValue true, which writes targeting true, opt-out false and replies Added.
            boolean currently = data.isTargetedBy(caster.m_20148_(), target.m_20148_());
            boolean newValue = !currently;

            data.set(caster.m_20148_(), target.m_20148_(), newValue);
            // Sync opt-out data: non-targeted = true (opt-out), targeted = false (opt-in)
            if (newValue) {
                optOutData.set(caster.m_20148_(), target.m_20148_(), false);
            } else {
                optOutData.set(caster.m_20148_(), target.m_20148_(), true);
            }

            if (newValue)
                source.m_288197_(
                        () -> Component.m_237113_("Added " + target.m_7755_().getString() + " to your attack target list"),
                        true);
            else
                source.m_288197_(() -> Component
                        .m_237113_("Removed " + target.m_7755_().getString() + " from your attack target list"), true);

        } catch (Exception e) {
            // Matches setAttackTarget's Exception-only catch; the not-found case returns early
            // inside the try and never reaches this line.
            source.m_81352_(Component.m_237113_("Error updating attack target."));
        }
        return 1;
    }

}
