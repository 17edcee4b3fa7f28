/*
 * Registers the /tpa, /tpahere and /tpaccept commands and carries out the accepted teleport, with
 * TpaRequestService holding the pending requests between the two steps. A request is stored only
 * after four checks pass: the sender must be a player, the ENABLE_TPA game rule must be on, the
 * sender must not be domain-restricted, and the target must not be the sender. Once stored, the
 * target gets a clickable button that runs "/tpaccept <requester name>". Acceptance takes a
 * request from the service (the newest one, or the one from a named player) and rejects it if it
 * has expired at the current game time. performTeleport then finds the requester online and moves
 * the requester to the target for TPA, or the target to the requester for TPAHERE. Handlers return
 * 1 on success and 0 otherwise.
 */
package com.dordalin.system.command;

import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.world.domain.DomainRestrictionUtils;
import com.dordalin.network.tpa.TpaRequestService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * TPA Commands using the {@link TpaRequestService}.
 */
public final class TpaCommands {
    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private TpaCommands() {}

    /**
     * Call with the server's dispatcher while commands are being registered. The bare /tpaccept
     * runs acceptLatest, and /tpaccept <player> runs acceptFrom.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /tpa <player>
        dispatcher.register(Commands.m_82127_("tpa")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> request(ctx, TpaRequestService.RequestType.TPA))));

        // /tpahere <player>
        dispatcher.register(Commands.m_82127_("tpahere")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> request(ctx, TpaRequestService.RequestType.TPAHERE))));

        // /tpaccept or /tpaccept <player>
        dispatcher.register(Commands.m_82127_("tpaccept")
                .executes(TpaCommands::acceptLatest)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(TpaCommands::acceptFrom)));
    }

    /**
     * Reads the ENABLE_TPA game rule from the player's current level. Any exception or error while
     * reading it falls back to true, so TPA stays usable.
     */
    private static boolean isEnabled(final ServerPlayer player) {
        try {
            return player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.ENABLE_TPA);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Called for the requester when a request is made, and again in performTeleport for whichever
     * player is about to move.
     */
    private static boolean isTeleportRestricted(final ServerPlayer player) {
        return DomainRestrictionUtils.isRestricted(player);
    }

    private static int request(CommandContext<CommandSourceStack> ctx, TpaRequestService.RequestType type) {
        CommandSourceStack source = ctx.getSource();
        // The instanceof pattern rejects both a null source entity and a non-player entity, such
        // as the console or a command block.
        if (!(source.m_81373_() instanceof ServerPlayer requester)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.only_player"));
            return 0;
        }

        // The game rule is checked before the domain restriction, so when TPA is disabled the
        // player sees only the "disabled" message.
        if (!isEnabled(requester)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.disabled"));
            return 0;
        }

        if (isTeleportRestricted(requester)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.restricted.request"));
            return 0;
        }

        ServerPlayer target;
        try {
            // Resolving the player argument throws if the selector matches no online player. Any
            // throwable here is reported as "not found".
            target = EntityArgument.m_91474_(ctx, "player");
        } catch (Throwable t) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.not_found"));
            return 0;
        }

        // Compares UUIDs, so a player cannot send a request to themselves.
        if (target.m_20148_().equals(requester.m_20148_())) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.self_request"));
            return 0;
        }

        // The request is stored before any message is sent, so a click on the accept button can
        // already find it.
        TpaRequestService.createOrReplaceRequest(requester, target, type);

        // Send messages with an accept button that runs "/tpaccept <requester>"
        if (type == TpaRequestService.RequestType.TPA) {
            requester.m_213846_(Component.m_237110_("dordalin.command.tpa.request_sent", target.m_36316_().getName()));
            MutableComponent receivedMsg = Component.m_237110_("dordalin.command.tpa.request_received", requester.m_36316_().getName());
            MutableComponent acceptBtn = Component.m_237115_("dordalin.command.tpa.click_to_accept")
                    .m_6270_(Style.f_131099_
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept " + requester.m_36316_().getName()))
                            .m_131162_(true));
            // The target's message is the received text, then a space, then the clickable accept
            // button.
            target.m_213846_(receivedMsg.m_130946_(" ").m_7220_(acceptBtn));
        } else {
            // Differs from the TPA branch only in the translation keys of the two messages; the
            // accept button is built the same way.
            requester.m_213846_(Component.m_237110_("dordalin.command.tpahere.request_sent", target.m_36316_().getName()));
            MutableComponent receivedMsg = Component.m_237110_("dordalin.command.tpahere.request_received", requester.m_36316_().getName());
            MutableComponent acceptBtn = Component.m_237115_("dordalin.command.tpa.click_to_accept")
                    .m_6270_(Style.f_131099_
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept " + requester.m_36316_().getName()))
                            .m_131162_(true));
            target.m_213846_(receivedMsg.m_130946_(" ").m_7220_(acceptBtn));
        }

        return 1;
    }

    /**
     * The sender is the target of a request. The current game time is passed to the service, and
     * the same time is used again for the expiry check below.
     */
    private static int acceptLatest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.m_81373_() instanceof ServerPlayer target)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.only_player"));
            return 0;
        }

        if (!isEnabled(target)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.disabled"));
            return 0;
        }

        // Falls back to 0 if the game time cannot be read; see safeGameTime.
        long now = safeGameTime(target);
        Optional<TpaRequestService.TpaRequest> reqOpt = TpaRequestService.pollLatestRequest(target.m_20148_(), now);
        if (reqOpt.isEmpty()) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.no_pending"));
            return 0;
        }

        if (TpaRequestService.isExpired(reqOpt.get(), now)) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.expired"));
            return 0;
        }

        return performTeleport(target, reqOpt.get());
    }

    /**
     * Here the command argument names the requester, and the sender is the target whose request is
     * being accepted.
     */
    private static int acceptFrom(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.m_81373_() instanceof ServerPlayer target)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.only_player"));
            return 0;
        }

        if (!isEnabled(target)) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.disabled"));
            return 0;
        }

        ServerPlayer requester;
        try {
            requester = EntityArgument.m_91474_(ctx, "player");
        } catch (Throwable t) {
            source.m_81352_(Component.m_237115_("dordalin.command.tpa.not_found"));
            return 0;
        }

        UUID targetId = target.m_20148_();
        UUID requesterId = requester.m_20148_();
        // Looks the request up by the (target, requester) UUID pair, so only a request from that
        // specific player can be accepted. The lookup happens before the game time is read for the
        // expiry check.
        Optional<TpaRequestService.TpaRequest> reqOpt = TpaRequestService.removeRequest(targetId, requesterId);
        if (reqOpt.isEmpty()) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.no_pending_from"));
            return 0;
        }

        long now = safeGameTime(target);
        if (TpaRequestService.isExpired(reqOpt.get(), now)) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.expired"));
            return 0;
        }

        return performTeleport(target, reqOpt.get());
    }

    /*----------------------------- Teleport helpers -----------------------------*/

    private static int performTeleport(final ServerPlayer target, final TpaRequestService.TpaRequest req) {
        // Defensive guards return 0 without sending any message.
        if (target == null || req == null) return 0;
        MinecraftServer server = target.m_20194_();
        if (server == null) return 0;
        // Finds the requester by UUID among online players. Null means they logged out after
        // sending the request.
        ServerPlayer requester = server.m_6846_().m_11259_(req.requester());
        if (requester == null) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.requester_offline"));
            return 0;
        }

        try {
            // The restriction is checked on whoever will move. For TPA that is the requester, who
            // goes to the target; for TPAHERE it is the target, who goes to the requester. Both
            // players are told the outcome.
            if (req.type() == TpaRequestService.RequestType.TPA) {
                if (isTeleportRestricted(requester)) {
                    target.m_213846_(Component.m_237110_("dordalin.command.tpa.restricted.other", requester.m_36316_().getName()));
                    requester.m_213846_(Component.m_237115_("dordalin.command.tpa.restricted.self"));
                    return 0;
                }

                teleportPlayerToPlayer(requester, target);
                requester.m_213846_(Component.m_237115_("dordalin.command.tpa.teleported"));
                target.m_213846_(Component.m_237110_("dordalin.command.tpa.accepted", requester.m_36316_().getName()));
            } else {
                if (isTeleportRestricted(target)) {
                    target.m_213846_(Component.m_237115_("dordalin.command.tpa.restricted.self"));
                    requester.m_213846_(Component.m_237110_("dordalin.command.tpa.restricted.other", target.m_36316_().getName()));
                    return 0;
                }

                teleportPlayerToPlayer(target, requester);
                requester.m_213846_(Component.m_237110_("dordalin.command.tpa.accepted", target.m_36316_().getName()));
                target.m_213846_(Component.m_237115_("dordalin.command.tpa.teleported"));
            }
            return 1;
        } catch (Throwable t) {
            target.m_213846_(Component.m_237115_("dordalin.command.tpa.failed"));
            return 0;
        }
    }

    /**
     * Reads the destination level, position and rotation from the player at "to" before moving
     * "who". Null on either side does nothing.
     */
    private static void teleportPlayerToPlayer(final ServerPlayer who, final ServerPlayer to) {
        if (who == null || to == null) return;
        // capture target values up front
        ServerLevel destLevel = to.m_284548_();
        double x = to.m_20185_();
        double y = to.m_20186_();
        double z = to.m_20189_();
        float yaw = to.m_146908_();
        float pitch = to.m_146909_();

        // intra-dimension simple teleport (fast path)
        if (who.m_9236_() == destLevel) {
            // Same level: sets the position, then also sends the coordinates plus the destination
            // player's yaw and pitch through the moving player's connection. A failure in that
            // second step is ignored.
            who.m_6021_(x, y, z);
            try {
                who.f_8906_.m_9774_(x, y, z, yaw, pitch);
            } catch (Throwable ignored) {}
        } else {
            // inter-dimension teleport, falling back to a plain position change
            try {
                // Different level: moves across levels with rotation. If that throws, only the
                // coordinates are set, in the player's current level.
                who.m_8999_(destLevel, x, y, z, yaw, pitch);
            } catch (Throwable t) {
                who.m_6021_(x, y, z);
            }
        }

        // reset fall distance so no fall damage after teleport
        who.f_19789_ = 0.0F;
    }

    /**
     * Reads the game time of the player's current level. On any failure it returns 0, and that 0
     * then becomes "now" for the expiry checks.
     */
    private static long safeGameTime(ServerPlayer player) {
        try {
            return player.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
