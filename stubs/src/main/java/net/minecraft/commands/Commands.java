// Stand-in for Minecraft's Commands: the server's command dispatcher, the node builders the mod uses, the host's own
// gamerule command, and the entry that runs a command line for a source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Which server the commands are for; the stand-in has only the dedicated kind. */
    public enum CommandSelection {
        DEDICATED
    }

    public Commands(CommandSelection selection) {
        dispatcher.register(m_82127_("gamerule")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("rule", StringArgumentType.word())
                        .executes(Commands::queryGameRule)
                        .then(m_82129_("value", StringArgumentType.word())
                                .executes(Commands::setGameRule))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * Runs a command line (with or without its leading slash) for the source, as the server does for a typed
     * command: Forge's CommandEvent is posted first and may cancel it; any error reaches the source as a failure
     * message. Returns the command's result, 0 when it failed or was cancelled.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        CommandEvent event = new CommandEvent(parse);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return 0;
        }
        try {
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getContext() != null) {
                source.m_81352_(Component.m_237113_(e.getContext()));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private static GameRules.Value<?> gameRule(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "rule");
        GameRules.Value<?> rule = context.getSource().m_81372_().m_46469_().standInRule(name);
        if (rule == null) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown game rule: " + name));
        }
        return rule;
    }

    private static int queryGameRule(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "rule");
        String value = gameRule(context).m_5831_();
        context.getSource().m_288197_(
                () -> Component.m_237113_("Gamerule " + name + " is currently set to: " + value), false);
        return 1;
    }

    private static int setGameRule(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "rule");
        String value = StringArgumentType.getString(context, "value");
        GameRules.Value<?> rule = gameRule(context);
        if (!rule.standInSet(value)) {
            throw new CommandSyntaxException(new LiteralMessage(
                    "Invalid value '" + value + "' for game rule " + name));
        }
        context.getSource().m_288197_(
                () -> Component.m_237113_("Gamerule " + name + " is now set to: " + rule.m_5831_()), true);
        return 1;
    }
}
