/*
 * Brigadier command handlers that read or overwrite per-player counters, and that manage an attack
 * target list kept in world saved data. Most handlers follow one shape. They resolve a target
 * player through DordaLinCommands and stop with the only_players key when none resolves. They then
 * call a stat service or the JujutsucraftModVariables capability and send a translation key: the
 * .other variant carries the target's name before the value, and the .self variant carries only
 * the value. The three attack target handlers instead key saved-data entries by the caster's UUID
 * and the target's UUID, and keep a separate opt-out flag in step with each change. Every handler
 * returns 1, including on its error paths.
 */
package com.dordalin.commands;

import com.dordalin.logic.ce.PlayerCEStatsHandler;
import com.dordalin.logic.domain.PlayerDomainService;
import com.dordalin.logic.rct.PlayerRCTHandler;
import com.dordalin.logic.revive.ReviveService;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stat-related subcommands. Most handlers resolve an optional player argument
 * and either read or write a specific stat using the underlying handler APIs.
 */
public class StatCommands {

    /**
     * Thin delegate so each handler can call the shared resolver by a short name; the returned
     * record gives a player that may be null, plus hasPlayerArg, which the handlers use to pick
     * between .other and .self keys.
     */
    private static DordaLinCommands.TargetServerPlayerOrSelf resolveTargetServerPlayerOrSelf(CommandContext<CommandSourceStack> ctx) {
        return DordaLinCommands.resolveTargetServerPlayerOrSelf(ctx);
    }

    /**
     * Reads the cumulative RCT heal total through PlayerRCTHandler and reports it as a double. For
     * example, a stored 12.5 is sent as the target's name then 12.5 under .other, or just 12.5
     * under .self.
     */
    public static int getRCTHealed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        // A null player ends the command early with the only_players key, yet the method still
        // returns 1, so the result code does not distinguish this from success.
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        double healed = PlayerRCTHandler.getCumulativeRCTHeal(target);
        // The key is chosen once, and each branch below must pair it with the matching argument
        // array: two arguments for .other keys, one for .self keys.
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.rct_healed.get.other" : "dordalin.command.jja.rct_healed.get.self";
        if (result.hasPlayerArg()) {
            // The message is built inside a supplier, so target, msgKey and healed are captured as
            // effectively final locals.
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Double.valueOf(healed)}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Double.valueOf(healed)}), false);
        }
        return 1;
    }

    /**
     * Writes the value argument through syncAndSetCumulativeRCTHeal and then echoes it back; this
     * handler adds no range check of its own.
     */
    public static int setRCTHealed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        double value = DoubleArgumentType.getDouble(ctx, "value");
        PlayerRCTHandler.syncAndSetCumulativeRCTHeal(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.rct_healed.set.other" : "dordalin.command.jja.rct_healed.set.self";
        if (result.hasPlayerArg()) {
            // The echoed number is the requested value, not one read back from PlayerRCTHandler;
            // setters pass true as the second argument where getters pass false.
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Double.valueOf(value)}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Double.valueOf(value)}), true);
        }
        return 1;
    }

    /**
     * Same flow as the RCT getter, but with an int counter from PlayerDomainService, boxed with
     * Integer.valueOf for the message arguments.
     */
    public static int getDomainUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int used = PlayerDomainService.getDomainUsed(target);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.de_used.get.other" : "dordalin.command.jja.de_used.get.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(used)}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(used)}), false);
        }
        return 1;
    }

    /**
     * Calls the syncAndSet variant of PlayerDomainService, unlike setSimpleDomainUsed further
     * down, which calls a plain setter.
     */
    public static int setDomainUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        PlayerDomainService.syncAndSetDomainUsed(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.de_used.set.other" : "dordalin.command.jja.de_used.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(value)}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(value)}), true);
        }
        return 1;
    }

    /**
     * Reports ReviveService's remaining revive count as-is, so a stored zero or negative count is
     * printed unchanged.
     */
    public static int getRemainingRevives(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int remaining = ReviveService.getReviveRemaining(target);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.remaining_revives.get.other" : "dordalin.command.jja.remaining_revives.get.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(remaining)}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(remaining)}), false);
        }
        return 1;
    }

    /**
     * Overwrites the remaining revive count with the integer value argument through
     * ReviveService.setReviveRemaining and echoes the requested number.
     */
    public static int setRemainingRevives(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        ReviveService.setReviveRemaining(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.remaining_revives.set.other" : "dordalin.command.jja.remaining_revives.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(value)}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(value)}), true);
        }
        return 1;
    }

    /**
     * Reads the simple domain counter from PlayerDomainService and reports it with the
     * simple_domain_used keys.
     */
    public static int getSimpleDomainUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int used = PlayerDomainService.getSimpleDomainUsed(target);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.simple_domain_used.get.other" : "dordalin.command.jja.simple_domain_used.get.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(used)}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(used)}), false);
        }
        return 1;
    }

    /**
     * Stores the integer value argument through PlayerDomainService.setSimpleDomainUsed and echoes
     * it with the simple_domain_used set keys.
     */
    public static int setSimpleDomainUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        PlayerDomainService.setSimpleDomainUsed(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.simple_domain_used.set.other" : "dordalin.command.jja.simple_domain_used.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(value)}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(value)}), true);
        }
        return 1;
    }

    /**
     * The local is named used but holds the bf_landed count from PlayerCEStatsHandler, reported as
     * an int.
     */
    public static int getBfLanded(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int used = PlayerCEStatsHandler.getBfLanded(target);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.bf_landed.get.other" : "dordalin.command.jja.bf_landed.get.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(used)}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(used)}), false);
        }
        return 1;
    }

    /**
     * Writes the bf_landed count through PlayerCEStatsHandler.setBfLanded and echoes the requested
     * value.
     */
    public static int setBfLanded(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        PlayerCEStatsHandler.setBfLanded(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.bf_landed.set.other" : "dordalin.command.jja.bf_landed.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), Integer.valueOf(value)}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{Integer.valueOf(value)}), true);
        }
        return 1;
    }

    /**
     * Reads PlayerFame directly from the JujutsucraftModVariables player capability rather than
     * through a service class.
     */
    public static int getFame(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        // Starts at 0 so that a number is still reported if the capability read throws; any
        // Throwable is swallowed and this default is shown.
        double fame = 0;
        try {
            // When the capability is absent, orElse supplies a fresh PlayerVariables, so the
            // reported fame is that new object's initial PlayerFame rather than an error.
            JujutsucraftModVariables.PlayerVariables vars = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            fame = vars.PlayerFame;
        } catch (Throwable ignored) {}
        final String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.fame.get.other" : "dordalin.command.jja.fame.get.self";
        // fame is reassigned inside the try, so it is not effectively final; copying it to f lets
        // the message supplier capture it.
        final double f = fame;
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), f}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{f}), false);
        }
        return 1;
    }

    /**
     * Sets PlayerFame on the capability from a double argument, then sends the set message with
     * the requested value.
     */
    public static int setFame(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        double value = DoubleArgumentType.getDouble(ctx, "value");
        try {
            // ifPresent runs the update only when the capability exists; otherwise no field is
            // written.
            target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
                vars.PlayerFame = value;
                // The sync comes after the assignment so that the pushed copy holds the new fame;
                // in the reverse order the old value would be synced.
                vars.syncPlayerVariables(target);
            });
        } catch (Throwable ignored) {}
        final String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.fame.set.other" : "dordalin.command.jja.fame.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), value}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{value}), true);
        }
        return 1;
    }

    /**
     * Mirrors getFame for PlayerTechniqueUsedNumber: read as a double, with the same 0 fallback
     * and orElse default.
     */
    public static int getTechniqueUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        double val = 0;
        try {
            JujutsucraftModVariables.PlayerVariables vars = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            val = vars.PlayerTechniqueUsedNumber;
        } catch (Throwable ignored) {}
        // Copied into a final local for the supplier, because val is reassigned inside the try.
        final double v = val;
        final String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.ct_used.get.other" : "dordalin.command.jja.ct_used.get.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), v}), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{v}), false);
        }
        return 1;
    }

    /**
     * Mirrors setFame for PlayerTechniqueUsedNumber; the value is read with DoubleArgumentType, so
     * a fractional count such as 2.5 is stored as given.
     */
    public static int setTechniqueUsed(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        double value = DoubleArgumentType.getDouble(ctx, "value");
        try {
            target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
                vars.PlayerTechniqueUsedNumber = value;
                vars.syncPlayerVariables(target);
            });
        } catch (Throwable ignored) {}
        final String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.ct_used.set.other" : "dordalin.command.jja.ct_used.set.self";
        if (result.hasPlayerArg()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{target.m_7755_().getString(), value}), true);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237110_(msgKey, new Object[]{value}), true);
        }
        return 1;
    }

    /**
     * Lists the players the source's own player has on its attack target list. It takes no player
     * argument and bypasses the shared target resolver, reading entries keyed by the caster's UUID
     * from saved data on the same level the other attack target handlers use.
     */
    public static int getAttackTarget(CommandContext<CommandSourceStack> ctx) {
        try {
            net.minecraft.server.level.ServerPlayer caster = ctx.getSource().m_81375_();
            net.minecraft.server.MinecraftServer server = ctx.getSource().m_81377_();
            net.minecraft.server.level.ServerLevel level = server.m_129783_();
            com.dordalin.saveddata.AttackTargetSavedData data = com.dordalin.saveddata.AttackTargetSavedData.get(level);
            com.dordalin.saveddata.AttackTargetOptOutSavedData.get(level);

            // getTargetsOf is keyed on the caster's UUID, matching the caster-then-target order
            // that set uses below.
            java.util.Set<java.util.UUID> players = data.getTargetsOf(caster.m_20148_());

            if (players.isEmpty()) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Your Attack Target List is empty."), false);
            } else {
                // The header carries the set's size; for example, three entries print a header
                // with (3) followed by three dash lines, in the set's own iteration order.
                ctx.getSource().m_288197_(() -> Component.m_237113_("Your Attack Target List (" + players.size() + "):"), false);
                for (java.util.UUID uuid : players) {
                    // Fall back to the raw UUID when no cached profile is known
                    String name = uuid.toString();
                    // The lookup returns an Optional, so an unknown UUID does not throw; the entry
                    // simply keeps its UUID string.
                    java.util.Optional<com.mojang.authlib.GameProfile> profile = server.m_129927_().m_11002_(uuid);
                    if (profile.isPresent()) {
                        name = profile.get().getName();
                    }
                    
                    // name may be reassigned above, so it is copied to a final local before the
                    // supplier captures it.
                    final String displayName = name;
                    ctx.getSource().m_288197_(() -> Component.m_237113_("- " + displayName), false);
                }
            }
        } catch (Throwable t) {
            // Any Throwable in loading, lookup or listing collapses into this single generic
            // message, and nothing more specific is reported.
            ctx.getSource().m_81352_(Component.m_237113_("Error retrieving attack target list."));
        }
        return 1;
    }

    /**
     * Adds or removes the resolved target on the caster's list according to the boolean value
     * argument, and sets the opt-out flag for the same pair to the opposite value. The caster is
     * taken from the source, separately from the resolved target.
     */
    public static int setAttackTarget(CommandContext<CommandSourceStack> ctx) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(ctx);
        ServerPlayer target = result.player();
        if (target == null) { ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players")); return 1; }
        boolean value = BoolArgumentType.getBool(ctx, "value");
        net.minecraft.commands.CommandSourceStack source = ctx.getSource();
        try {
            net.minecraft.server.level.ServerPlayer caster = source.m_81375_();
            net.minecraft.server.MinecraftServer server = source.m_81377_();
            net.minecraft.server.level.ServerLevel level = server.m_129783_();
            com.dordalin.saveddata.AttackTargetSavedData data = com.dordalin.saveddata.AttackTargetSavedData.get(level);
            com.dordalin.saveddata.AttackTargetOptOutSavedData optOutData = com.dordalin.saveddata.AttackTargetOptOutSavedData.get(level);

            // The list entry is written before the opt-out flag, and both calls use the same
            // caster-then-target UUID order.
            data.set(caster.m_20148_(), target.m_20148_(), value);
            // Both branches leave opt-out equal to !value. With value true, the entry is active
            // and opt-out is false; with value false, the entry is inactive and opt-out is true.
            if (value) {
                // Ensure opt-out is cleared when explicitly targeting
                optOutData.set(caster.m_20148_(), target.m_20148_(), false);
            } else {
                // If removing from active list, mark as opted-out
                optOutData.set(caster.m_20148_(), target.m_20148_(), true);
            }

            if (value) {
                // Confirmation text here is literal English built with the target's name, not a
                // translation key as in the stat handlers.
                source.m_288197_(() -> Component.m_237113_("Added " + target.m_7755_().getString() + " to your attack target list"), true);
            } else {
                source.m_288197_(() -> Component.m_237113_("Removed " + target.m_7755_().getString() + " from your attack target list"), true);
            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error escapes this handler instead of producing
            // this message.
            source.m_81352_(Component.m_237113_("Error updating attack target."));
        }
        return 1;
    }

    /**
     * Flips the caster's targeting of one player named by a plain string argument, applying the
     * same opt-out pairing as setAttackTarget.
     */
    public static int toggleAttackTarget(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        // An empty or null name is rejected with the only_players key, the same key the other
        // handlers use when no player resolves.
        if (name == null || name.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }
        // A leading @ is refused because the string is used below as a literal name and is never
        // parsed as a selector.
        if (name.startsWith("@")) {
            ctx.getSource().m_81352_(Component.m_237113_("Player name only; selectors are not allowed."));
            return 1;
        }

        net.minecraft.commands.CommandSourceStack source = ctx.getSource();
        try {
            net.minecraft.server.level.ServerPlayer caster = source.m_81375_();
            net.minecraft.server.MinecraftServer server = source.m_81377_();

            // The by-name lookup can yield null, which is handled just below, so a name with no
            // match ends with a not-found message and no saved-data change.
            net.minecraft.server.level.ServerPlayer target = server.m_6846_().m_11255_(name);
            if (target == null) {
                source.m_81352_(Component.m_237113_("Player '" + name + "' not found."));
                return 1;
            }

            net.minecraft.server.level.ServerLevel level = server.m_129783_();
            com.dordalin.saveddata.AttackTargetSavedData data = com.dordalin.saveddata.AttackTargetSavedData.get(level);
            com.dordalin.saveddata.AttackTargetOptOutSavedData optOutData = com.dordalin.saveddata.AttackTargetOptOutSavedData.get(level);

            // The new state negates the stored one. If the caster already targets this player,
            // currently is true and newValue is false, so the entry is removed and opt-out is set;
            // otherwise the entry is added and opt-out is cleared.
            boolean currently = data.isTargetedBy(caster.m_20148_(), target.m_20148_());
            boolean newValue = !currently;
            data.set(caster.m_20148_(), target.m_20148_(), newValue);
            if (newValue) {
                // Ensure opt-out is cleared when explicitly targeting
                optOutData.set(caster.m_20148_(), target.m_20148_(), false);
            } else {
                // If removing from active list, mark as opted-out
                optOutData.set(caster.m_20148_(), target.m_20148_(), true);
            }

            // The messages use newValue, so they report the state after the toggle rather than
            // before it.
            if (newValue) {
                source.m_288197_(() -> Component.m_237113_("Added " + target.m_7755_().getString() + " to your attack target list"), true);
            } else {
                source.m_288197_(() -> Component.m_237113_("Removed " + target.m_7755_().getString() + " from your attack target list"), true);
            }
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Error updating attack target."));
        }
        return 1;
    }
}
