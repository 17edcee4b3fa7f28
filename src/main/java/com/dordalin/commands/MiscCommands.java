/*
 * Brigadier command handlers that read or write per-player values kept by PlayerPersistentData: a
 * curse energy color override held as an integer code and a curtain radius held as a double. A
 * further handler applies a fixed list of gamerules. Each player handler resolves its target
 * through DordaLinCommands, which yields either the named player or the command source itself. It
 * stops with an error when no player results, then picks a ".other" or ".self" translation key by
 * whether a player argument was given. Every handler returns 1 on every path, including its error
 * paths.
 */
package com.dordalin.commands;

import com.dordalin.util.PlayerPersistentData;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MiscCommands {
    /**
     * Thin pass-through so each handler gets one record holding a possibly null player() and the
     * hasPlayerArg() flag.
     */
    private static DordaLinCommands.TargetServerPlayerOrSelf resolveTargetServerPlayerOrSelf(CommandContext<CommandSourceStack> context) {
        return DordaLinCommands.resolveTargetServerPlayerOrSelf(context);
    }

    
    public static int getCurseEnergyColor(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();
        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }
        // The stored code maps back to a name here: 4 gives "purple". Any code outside 0 to 5,
        // such as the -1 that setCurseEnergyColor stores for an unmatched string, leaves colorName
        // as "none".
        int colorVal = PlayerPersistentData.getCurseEnergyColorOverride(target);
        String colorName = "none";
        switch (colorVal) {
            case 0 -> colorName = "blue";
            case 1 -> colorName = "orange";
            case 2 -> colorName = "red";
            case 3 -> colorName = "green";
            case 4 -> colorName = "purple";
            case 5 -> colorName = "black";
        }
        // The ".other" key is formatted with the target's name plus the value, the ".self" key
        // with the value alone, so the two branches below must stay paired with these keys.
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.ce_color.get.other" : "dordalin.command.jja.ce_color.get.self";
        // colorName is reassigned inside the switch, so the lambdas below need this effectively
        // final copy.
        final String cn = colorName;
        if (result.hasPlayerArg())
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), cn), false);
        else
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, cn), false);
        return 1;
    }

    
    public static int setCurseEnergyColor(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();
        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }
        String color = StringArgumentType.getString(context, "color");
        int val = -1;
        // The inverse of the table in getCurseEnergyColor, and the two must keep the same codes.
        // "red" stores 2, and any other string keeps val at -1, which is stored as given.
        switch (color) {
            case "blue" -> val = 0;
            case "orange" -> val = 1;
            case "red" -> val = 2;
            case "green" -> val = 3;
            case "purple" -> val = 4;
            case "black" -> val = 5;
        }
        // The value is written with no further range check, so -1 reaches storage whenever the
        // color string is not one of the six names.
        PlayerPersistentData.setCurseEnergyColorOverride(target, val);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.ce_color.set.other" : "dordalin.command.jja.ce_color.set.self";
        // Setters pass true as the second argument where getters pass false.
        if (result.hasPlayerArg())
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), color), true);
        else
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, color), true);
        return 1;
    }

    
    public static int getCurtainRadius(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();
        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }
        double r = PlayerPersistentData.getCurtainRadius(target);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.curtain_radius.get.other" : "dordalin.command.jja.curtain_radius.get.self";
        if (result.hasPlayerArg())
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), r), false);
        else
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, r), false);
        return 1;
    }

    
    public static int setCurtainRadius(CommandContext<CommandSourceStack> context) {
        DordaLinCommands.TargetServerPlayerOrSelf result = resolveTargetServerPlayerOrSelf(context);
        ServerPlayer target = result.player();
        if (target == null) {
            context.getSource().m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }
        // The value is read before the permission check, but nothing is stored until that check
        // passes.
        double value = DoubleArgumentType.getDouble(context, "value");
        // The refusal applies only when a player argument was given, the source fails m_6761_(2),
        // and the source's m_81373_() is not the target. Naming yourself, or omitting the
        // argument, always passes.
        if (result.hasPlayerArg() && !context.getSource().m_6761_(2) && context.getSource().m_81373_() != target) {
            context.getSource().m_81352_(Component.m_237115_("permissions.failed"));
            return 1;
        }
        PlayerPersistentData.setCurtainRadius(target, value);
        String msgKey = result.hasPlayerArg() ? "dordalin.command.jja.curtain_radius.set.other" : "dordalin.command.jja.curtain_radius.set.self";
        if (result.hasPlayerArg())
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, target.m_7755_().getString(), value), true);
        else
            context.getSource().m_288197_(() -> Component.m_237110_(msgKey, value), true);
        return 1;
    }

    public static int setDefaultGamerule(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The whole batch is gated on the same m_6761_(2) check used for the curtain radius.
        if (!source.m_6761_(2)) {
            source.m_81352_(Component.m_237115_("permissions.failed"));
            return 1;
        }

        MinecraftServer server = source.m_81377_();
        if (server == null) {
            source.m_81352_(Component.m_237113_("Server unavailable."));
            return 1;
        }

        // All gamerule commands run with this derived source rather than with the caller's source
        // directly.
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

        // The commands run in array order, and one that throws is skipped. Because failures are
        // swallowed, the success message below is sent even if every command failed.
        for (String command : commands) {
            try {
                server.m_129892_().m_230957_(cmdSource, command);
            } catch (Throwable ignored) {
                // A failing gamerule does not stop the remaining ones
            }
        }

        source.m_288197_(() -> Component.m_237113_("Default gamerules applied."), true);
        return 1;
    }
}
