/*
 * Command handlers that read and write two per-player settings kept in PlayerPersistentData, a
 * curse energy color override and a curtain radius, plus one handler that runs a fixed batch of
 * gamerule commands. Each per-player handler first resolves its target through DordaLinCommands (a
 * named player or the command source itself). It stops with an error message when there is no
 * player, then reads or writes the stored value. It replies with a translation key chosen by
 * whether a player argument was given. The color is stored as an integer code, and two matching
 * switch tables convert between names and codes, so they must be kept in step.
 */
package com.dordalin.system.command;

import com.dordalin.system.util.PlayerPersistentData;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MiscCommands {

    /**
     * Thin delegate so every handler shares one lookup; the returned record carries the player,
     * which is null when there is none, and whether a player argument was supplied.
     */
    private static DordaLinCommands.TargetServerPlayerOrSelf resolveTargetServerPlayerOrSelf(CommandContext<CommandSourceStack> context) {
        return DordaLinCommands.resolveTargetServerPlayerOrSelf(context);
    }

    public static int getCurseEnergyColor(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        // Returns 1 even on this failure, unlike an invalid color in setCurseEnergyColor, which
        // returns 0.
        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        int colorVal = PlayerPersistentData.getCurseEnergyColorOverride(target);
        String colorName = "none";
        // Maps the stored code back to a name, mirroring the table in setCurseEnergyColor; any
        // code without a case keeps "none". For example 3 gives "red", while the -1 stored for
        // "none", or an unknown 7, gives "none".
        switch (colorVal) {
            case 1: colorName = "blue"; break;
            case 2: colorName = "orange"; break;
            case 3: colorName = "red"; break;
            case 4: colorName = "green"; break;
            case 5: colorName = "purple"; break;
        }

        // The "other" key gets the target's name as an extra argument before the color; the "self"
        // key gets only the color.
        final String key = result.hasPlayerArg() ? "jja.command.jja.ce_color.get.other" : "jja.command.jja.ce_color.get.self";
        if (result.hasPlayerArg()) {
            // colorName is reassigned inside the switch, so it is not effectively final and must
            // be copied before the lambda can capture it.
            final String cn = colorName;
            context.getSource().m_288197_(() -> Component.m_237110_(key, target.m_7755_().getString(), cn), false);
        } else {
            final String cn = colorName;
            context.getSource().m_288197_(() -> Component.m_237110_(key, cn), false);
        }
        return 1;
    }

    public static int setCurseEnergyColor(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        String color = StringArgumentType.getString(context, "color");
        int val = -1;

        // Matching is case-sensitive, so "Blue" falls to the default branch. "none" stores -1,
        // which getCurseEnergyColor reads back as "none".
        switch (color) {
            case "none": val = -1; break;
            case "blue": val = 1; break;
            case "orange": val = 2; break;
            case "red": val = 3; break;
            case "green": val = 4; break;
            case "purple": val = 5; break;
            default:
                context.getSource().m_81352_(Component.m_237115_("jja.command.ce_color.invalid"));
                // Returns 0 to signal failure, and nothing is stored.
                return 0;
        }

        PlayerPersistentData.setCurseEnergyColorOverride(target, val);

        String key = result.hasPlayerArg() ? "jja.command.jja.ce_color.set.other" : "jja.command.jja.ce_color.set.self";
        if (result.hasPlayerArg()) {
            // key and color are never reassigned, so the lambdas capture them directly without
            // copies.
            context.getSource().m_288197_(() -> Component.m_237110_(key, target.m_7755_().getString(), color), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(key, color), true);
        }

        return 1;
    }

    public static int getCurtainRadius(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        double r = PlayerPersistentData.getCurtainRadius(target);
        final String key = result.hasPlayerArg() ? "jja.command.jja.curtain_radius.get.other" : "jja.command.jja.curtain_radius.get.self";
        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(key, target.m_7755_().getString(), r), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(key, r), false);
        }
        return 1;
    }

    public static int setCurtainRadius(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();

        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("jja.command.common.only_players"));
            return 1;
        }

        double value = DoubleArgumentType.getDouble(context, "value");
        // Naming a player other than yourself requires permission level 2; naming yourself or
        // omitting the argument needs no check. The check runs before any write. The value has no
        // range check, so zero or negative radii are stored as given.
        if (result.hasPlayerArg() && !context.getSource().m_6761_(2)
                && context.getSource().m_81373_() != target) {
            context.getSource().m_81352_(Component.m_237115_("permissions.failed"));
            return 1;
        }

        PlayerPersistentData.setCurtainRadius(target, value);

        String key = result.hasPlayerArg() ? "jja.command.jja.curtain_radius.set.other" : "jja.command.jja.curtain_radius.set.self";
        if (result.hasPlayerArg()) {
            context.getSource().m_288197_(() -> Component.m_237110_(key, target.m_7755_().getString(), value), true);
        } else {
            context.getSource().m_288197_(() -> Component.m_237110_(key, value), true);
        }
        return 1;
    }

    public static int setDefaultGamerule(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The whole batch is gated on permission level 2 and is not tied to any player.
        if (!source.m_6761_(2)) {
            source.m_81352_(Component.m_237115_("permissions.failed"));
            return 1;
        }

        MinecraftServer server = source.m_81377_();
        if (server == null) {
            source.m_81352_(Component.m_237113_("Server unavailable."));
            return 1;
        }

        // Every command below runs through this source derived from the caller's source rather
        // than through the caller's source directly.
        CommandSourceStack cmdSource = source.m_81324_();
        String[] commands = new String[]{
                "gamerule jujutsuUpgradeDifficulty 3",
                "gamerule keepInventory true",
                "gamerule spawnRadius 0",
                "gamerule doEntityDrops false",
                "gamerule doMobLoot false",
                "gamerule doTileDrops false",
                "gamerule dordaLinSixEyesDropChance 100",
                "gamerule doWeatherCycle false",
                "gamerule dordaLinDaySpeed 3",
                "gamerule dordaLinNightSpeed 0"
        };

        // Commands run in array order, each as a separate dispatch.
        for (String command : commands) {
            try {
                server.m_129892_().m_230957_(cmdSource, command);
            } catch (Throwable ignored) {
                // A failing command does not stop the remaining ones.
            }
        }

        // The success reply is always sent, even if every command threw, because failures are
        // swallowed above.
        source.m_288197_(() -> Component.m_237113_("Default gamerules applied."), true);
        return 1;
    }
}
