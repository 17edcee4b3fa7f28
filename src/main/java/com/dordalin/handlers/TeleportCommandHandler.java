/*
 * Blocks the tpa, tpahere and etpa commands when either the sender or the target has the
 * SIMPLE_DOMAIN effect, cancelling the event and sending the sender a translated message.
 * onCommand takes the command name from the first literal parse node, checks the sender first,
 * then resolves a target from the parsed arguments and checks it. Commands from non-player sources
 * pass untouched. If the target cannot be resolved or resolution throws, the command is allowed.
 */
package com.dordalin.handlers;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.CommandEvent;

public class TeleportCommandHandler {

    public static void onCommand(CommandEvent event) {
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof Player sender)) {
            return;
        }

        String cmd = getCommandName(event);
        if (!isTeleportCommand(cmd)) {
            return;
        }

        // Prevent users inside SIMPLE_DOMAIN from using teleport commands
        if (hasSimpleDomain(sender)) {
            event.setCanceled(true);
            sender.m_213846_(Component.m_237115_("message.dordalin.simple_domain.block_teleport_sender"));
            return;
        }

        // An exception here leaves the event uncancelled, so the command still runs.
        try {
            ServerPlayer target = resolveTargetPlayer(event);
            if (target != null && hasSimpleDomain(target)) {
                event.setCanceled(true);
                sender.m_213846_(Component.m_237115_("message.dordalin.simple_domain.block_teleport_target"));
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("TeleportCommandHandler: failed to resolve target", e);
            }
        }
    }

    private static boolean isTeleportCommand(String cmd) {
        if (cmd == null || cmd.isBlank()) {
            return false;
        }
        // The match ignores case, so "TPA" or "Etpa" also count as teleport commands.
        return cmd.equalsIgnoreCase("tpa")
                || cmd.equalsIgnoreCase("tpahere")
                || cmd.equalsIgnoreCase("etpa");
    }

    /**
     * Returns the first literal node not named "root". It returns "" when there is none or reading
     * fails, and isTeleportCommand rejects that.
     */
    private static String getCommandName(CommandEvent event) {
        try {
            for (ParsedCommandNode<CommandSourceStack> node : event.getParseResults().getContext().getNodes()) {
                if (node.getNode() instanceof LiteralCommandNode<?> literal) {
                    String name = literal.getName();
                    if (!"root".equalsIgnoreCase(name)) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("TeleportCommandHandler: failed to read command name", e);
            }
        }
        return "";
    }

    /**
     * Walks the arguments in the map's iteration order and returns the first that yields a player.
     * A String argument is looked up by name through the source's server, and that result, null or
     * not, is returned at once, so later arguments are not checked.
     */
    private static ServerPlayer resolveTargetPlayer(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        Map<String, ParsedArgument<CommandSourceStack, ?>> args = event.getParseResults().getContext().getArguments();

        for (ParsedArgument<CommandSourceStack, ?> arg : args.values()) {
            Object result = arg.getResult();
            if (result instanceof ServerPlayer serverPlayer) {
                return serverPlayer;
            }
            if (result instanceof Player player && player instanceof ServerPlayer serverPlayer) {
                return serverPlayer;
            }
            if (result instanceof EntitySelector selector) {
                try {
                    // If the selector throws, the check falls through to the String case and then
                    // to the next argument.
                    return selector.m_121163_(source);
                } catch (Exception ignored) {
                    // ignore selector failures during early parsing
                }
            }
            if (result instanceof String name && source.m_81377_() != null) {
                return source.m_81377_().m_6846_().m_11255_(name);
            }
        }

        return null;
    }

    /**
     * Returns false when the effect is missing or any exception occurs, so such an error never
     * blocks a command.
     */
    private static boolean hasSimpleDomain(Player player) {
        try {
            MobEffect effect = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
            return effect != null && player.m_21023_(effect);
        } catch (Exception e) {
            return false;
        }
    }
}
