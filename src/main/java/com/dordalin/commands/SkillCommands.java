package com.dordalin.commands;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.init.DordaLinModMobEffects;
import com.dordalin.logic.technique.GojoTeleportService;
import com.dordalin.logic.technique.TechniqueRoleService;
import com.dordalin.util.CursePowerScalingService;
import com.dordalin.util.PlayerPersistentData;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DieTenShadowsTechniqueProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static builders and handlers, plus the TalentKind enum, and keeps no per-instance
 * state. Handlers read their inputs from the CommandContext and write through PlayerPersistentData
 * or the player capability.
 */
public class SkillCommands {

    /**
     * Each talent has a self key, formatted with the value alone, and an other key, formatted with
     * the target's name and then the value. Both the get and the set handlers use the same keys,
     * so a query and a change produce the same text.
     */
    private static final String MSG_TALENT_BF_SELF = "dordalin.command.jja.talent.bf.self";
    private static final String MSG_TALENT_BF_OTHER = "dordalin.command.jja.talent.bf.other";
    private static final String MSG_TALENT_CE_EFF_SELF = "dordalin.command.jja.talent.ce_efficiency.self";
    private static final String MSG_TALENT_CE_EFF_OTHER = "dordalin.command.jja.talent.ce_efficiency.other";
    private static final String MSG_TALENT_CE_POOL_SELF = "dordalin.command.jja.talent.ce_pool.self";
    private static final String MSG_TALENT_CE_POOL_OTHER = "dordalin.command.jja.talent.ce_pool.other";
    private static final String MSG_TALENT_BARRIER_SELF = "dordalin.command.jja.talent.barrier.self";
    private static final String MSG_TALENT_BARRIER_OTHER = "dordalin.command.jja.talent.barrier.other";
    private static final String MSG_TALENT_RCT_SELF = "dordalin.command.jja.talent.rct.self";
    private static final String MSG_TALENT_RCT_OTHER = "dordalin.command.jja.talent.rct.other";
    private static final String MSG_TALENT_RCT_OUTPUT_SELF = "dordalin.command.jja.talent.rct_output.self";
    private static final String MSG_TALENT_RCT_OUTPUT_OTHER = "dordalin.command.jja.talent.rct_output.other";
    private static final String MSG_TALENT_PRODIGY_SELF = "dordalin.command.jja.talent.prodigy.self";
    private static final String MSG_TALENT_PRODIGY_OTHER = "dordalin.command.jja.talent.prodigy.other";

    /**
     * Used by ctMegumi's entity filter to find listed names that contain the requested name. For
     * example, "toad_2" contains "toad", so a toad request skips paths that contain "toad_2".
     * Spellings must match the entity registry paths exactly, because matching is done by
     * substring on those paths.
     */
    public static final Set<String> TEN_SHADOWS_NAMES = Set.of(
            "divine_dog_black",
            "divine_dog_white",
            "divine_dog_totality",
            "nue",
            "great_serpent",
            "max_elephant",
            "eight_handled_swrod_divergent_sila_divine_general_mahoraga",
            "rabbit_escape",
            "toad",
            "toad_2",
            "piercing_ox",
            "round_deer",
            "tiger_funeral",
            "merged_beast_agito");


    /**
     * With no argument, the node reads the talent of the source's own player. With a "player"
     * argument, it reads the named player's talent and uses the other-form message.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildGetTalentNode(TalentKind kind, String nodeName) {
        return Commands.m_82127_(nodeName)
                .executes(ctx -> getTalent(ctx, kind, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> getTalent(ctx, kind, EntityArgument.m_91474_(ctx, "player"))));
    }


    /**
     * The boolean "value" is required before the optional "player" argument, so the order is value
     * then player. Without a player, the handler writes to the source's own player.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildSetTalentNode(TalentKind kind, String nodeName) {
        return Commands.m_82127_(nodeName)
                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                        .executes(ctx -> setTalent(ctx, kind, null, BoolArgumentType.getBool(ctx, "value")))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> setTalent(ctx, kind, EntityArgument.m_91474_(ctx, "player"),
                                        BoolArgumentType.getBool(ctx, "value")))));
    }


    /**
     * Only ce_pool gets an executable node here, with an optional "player" argument. bf_rate is a
     * decimal stat and is read through buildGetDoubleTalentStatNode instead.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildGetIntTalentStatNode(String nodeName) {
        if ("ce_pool".equals(nodeName)) {

            return Commands.m_82127_(nodeName)
                    .executes(ctx -> getIntTalentStat(ctx, nodeName, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> getIntTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"))));
        }
        // For bf_rate, and for any other name, this returns the bare node from Commands.m_82127_
        // with nothing attached.
        if ("bf_rate".equals(nodeName)) {
            return Commands.m_82127_(nodeName);
        }
        return Commands.m_82127_(nodeName);
    }


    /**
     * Only ce_pool gets a value argument here. Any other name gets a bare node with no value
     * argument.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildSetIntTalentStatNode(String nodeName) {
        if ("ce_pool".equals(nodeName)) {
            // IntegerArgumentType limits the value to 100 through 400 inclusive, so
            // setIntTalentStat does no range check of its own.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(100, 400))
                            .executes(ctx -> setIntTalentStat(ctx, nodeName, null,
                                    IntegerArgumentType.getInteger(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setIntTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"),
                                            IntegerArgumentType.getInteger(ctx, "value")))));
        }

        // Any name other than ce_pool ends here with a node that has no value argument.
        return Commands.m_82127_(nodeName);
    }


    /**
     * Both decimal stats share one read handler, and getDoubleTalentStat branches on the name.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildGetDoubleTalentStatNode(String nodeName) {
        if ("ce_efficiency".equals(nodeName) || "bf_rate".equals(nodeName)) {
            return Commands.m_82127_(nodeName)
                    .executes(ctx -> getDoubleTalentStat(ctx, nodeName, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> getDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"))));
        }
        return Commands.m_82127_(nodeName);
    }


    /**
     * Each decimal stat has its own range, enforced by DoubleArgumentType when the command is
     * parsed. setDoubleTalentStat then rejects values with more than one decimal place.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> buildSetDoubleTalentStatNode(String nodeName) {
        if ("ce_efficiency".equals(nodeName)) {
            // Accepts 0.5 through 2.0. With the one-decimal rule, that leaves the 16 values 0.5,
            // 0.6, up to 2.0.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.5, 2.0))
                            .executes(ctx -> setDoubleTalentStat(ctx, nodeName, null,
                                    DoubleArgumentType.getDouble(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"),
                                            DoubleArgumentType.getDouble(ctx, "value")))));
        } else if ("bf_rate".equals(nodeName)) {


            // Accepts 0.1 through 0.8, so only the eight one-decimal values 0.1 through 0.8 pass.
            // These store as internal rates 999 down to 992.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.1, 0.8))
                            .executes(ctx -> setDoubleTalentStat(ctx, nodeName, null,
                                    DoubleArgumentType.getDouble(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"),
                                            DoubleArgumentType.getDouble(ctx, "value")))));
        }
        return Commands.m_82127_(nodeName);
    }




    /**
     * The target is either the explicit player or the source entity, which must be a ServerPlayer.
     * The handler reads one innate flag by kind and reports it. It returns 1 even when the source
     * is not a player.
     */
    private static int getTalent(CommandContext<CommandSourceStack> context, TalentKind kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;

        // A non-null explicitTarget comes only from the "player" argument branch in
        // buildGetTalentNode. It also selects the other-form message further down.
        if (explicitTarget != null) {

            target = explicitTarget;
        } else {


            Entity entity = source.m_81373_();
            // Console and command-block sources have no player entity, so without a "player"
            // argument they get the only_players error and the handler stops.
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // This switch expression covers all four TalentKind constants, so the compiler rejects it
        // if a constant is added without a case.
        boolean value = switch (kind) {
            case BARRIER -> PlayerPersistentData.hasInnateBarrierTalent(target);
            case RCT -> PlayerPersistentData.hasInnateRctTalent(target);
            case RCT_OUTPUT -> PlayerPersistentData.hasInnateRctOutputTalent(target);
            case PRODIGY -> PlayerPersistentData.hasInnateProdigyTalent(target);
        };
        // The name is captured before the message lambdas run, and only the other-form messages
        // use it.
        String targetName = target.m_7755_().getString();
        if (kind == TalentKind.BARRIER) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_SELF, value), false);
            }
            return 1;
        } else if (kind == TalentKind.RCT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_SELF, value), false);
            }
            return 1;
        } else if (kind == TalentKind.RCT_OUTPUT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_SELF, value), false);
            }
            return 1;
        } else if (kind == TalentKind.PRODIGY) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_SELF, value), false);
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_kind"));
        return 1;
    }


    /**
     * Writes one innate flag by kind, then echoes the new value with the same keys getTalent uses.
     * The target rules and the return value of 1 are the same as in getTalent.
     */
    private static int setTalent(CommandContext<CommandSourceStack> context, TalentKind kind, ServerPlayer explicitTarget, boolean value) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;

        if (explicitTarget != null) {

            target = explicitTarget;
        } else {

            Entity entity = source.m_81373_();
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // The write happens before any message is built. The message repeats the value that was
        // passed in rather than reading it back.
        switch (kind) {
            case BARRIER -> PlayerPersistentData.setInnateBarrierTalent(target, value);
            case RCT -> PlayerPersistentData.setInnateRctTalent(target, value);
            case RCT_OUTPUT -> PlayerPersistentData.setInnateRctOutputTalent(target, value);
            case PRODIGY -> PlayerPersistentData.setInnateProdigyTalent(target, value);
        }


        String targetName = target.m_7755_().getString();
        if (kind == TalentKind.BARRIER) {
            if (explicitTarget != null) {
                // This call passes true where getTalent passes false on the same line shape. That
                // is the only difference between a set message and a get message.
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_SELF, value), true);
            }
            return 1;
        } else if (kind == TalentKind.RCT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_SELF, value), true);
            }
            return 1;
        } else if (kind == TalentKind.RCT_OUTPUT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_SELF, value), true);
            }
            return 1;
        } else if (kind == TalentKind.PRODIGY) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_SELF, value), true);
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_kind"));
        return 1;
    }


    /**
     * Resolves the target the same way as the talent handlers, then reports the stored integer
     * pool. Any kind other than ce_pool gets the unknown_stat error.
     */
    private static int getIntTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;


        if (explicitTarget != null) {

            target = explicitTarget;
        } else {


            Entity entity = source.m_81373_();
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // The value is read once and captured by the lambda, so the message shows the value at the
        // time of the read.
        if ("ce_pool".equals(kind)) {
            int value = PlayerPersistentData.getCePool(target);

            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_OTHER, target.m_7755_().getString(), value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_SELF, value), false);
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_stat"));
        return 1;
    }


    /**
     * Stores the new pool, then asks CursePowerScalingService to recompute the player's capability
     * values. The value is already limited to 100 through 400 by the argument type.
     */
    private static int setIntTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget, int value) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;

        if (explicitTarget != null) {

            target = explicitTarget;
        } else {

            Entity entity = source.m_81373_();
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        if ("ce_pool".equals(kind)) {
            // The pool is stored before the recompute. If reading the capability or recomputing
            // throws, the stored pool stays, the error is ignored, and the command still reports
            // success.
            PlayerPersistentData.setCePool(target, value);
            try {
                var vars = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (vars != null) CursePowerScalingService.recomputeCursePowerFormerAndMax(target, vars);
            } catch (Throwable ignored) {}


            // This is a named copy of target for the lambda. The other handlers capture target
            // directly.
            final ServerPlayer finalTarget = target;
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_OTHER, finalTarget.m_7755_().getString(), value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_SELF, value), true);
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_stat"));
        return 1;
    }


    /**
     * Reads either bf_rate or ce_efficiency. bf_rate is stored as an integer and converted to the
     * decimal shown to the user.
     */
    private static int getDoubleTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;


        if (explicitTarget != null) {

            target = explicitTarget;
        } else {

            Entity entity = source.m_81373_();
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // This guard matches the two names that buildGetDoubleTalentStatNode accepts. Any other
        // kind reports unknown_stat.
        if (!"ce_efficiency".equals(kind) && !"bf_rate".equals(kind)) {
            source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_stat"));
            return 1;
        }

        if ("bf_rate".equals(kind)) {

            // The stored rate is inverted and scaled: talent = (1000 - rate) / 10
            int bfRate = PlayerPersistentData.getBfRate(target);
            // For example, a stored rate of 995 gives (1000 − 995) / 10.0 = 0.5, and a stored 992
            // gives 0.8. Dividing by 10.0 keeps the result a double.
            double bfTalent = (1000 - bfRate) / 10.0;

            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_OTHER, target.m_7755_().getString(), bfTalent), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_SELF, bfTalent), false);
            }
            return 1;
        }

        // ce_efficiency is stored and returned as a double with no conversion, unlike bf_rate.
        double value = PlayerPersistentData.getCeEfficiency(target);

        if (explicitTarget != null) {
            source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_OTHER, target.m_7755_().getString(), value), false);
        } else {
            source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_SELF, value), false);
        }
        return 1;
    }

    /**
     * Checks the kind, rejects values with more than one decimal place, then stores the value.
     * bf_rate is converted to the inverted integer rate first, and ce_efficiency is stored as
     * given.
     */
    private static int setDoubleTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget, double value) {
        CommandSourceStack source = context.getSource();
        ServerPlayer target;

        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            Entity entity = source.m_81373_();
            if (!(entity instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // This kind check comes before the decimal check, so an unknown stat never gets the
        // decimal-place error.
        if (!"ce_efficiency".equals(kind) && !"bf_rate".equals(kind)) {
            source.m_81352_(Component.m_237115_("dordalin.command.talent.unknown_stat"));
            return 1;
        }

        // The value is scaled by 10 and compared with its nearest integer, with a tolerance of
        // 0.00001 to absorb floating-point error. For example, 1.5 gives 15 − 15 = 0 and passes,
        // while 1.25 gives 12.5 − 13 = −0.5 and fails.
        if (Math.abs(value * 10.0 - Math.round(value * 10.0)) > 0.00001) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Value must have at most 1 decimal place (e.g. 0.1, 1.5)."));
            return 1;
        }

        // The message below echoes the decimal value the user typed, not the internal integer that
        // was stored.
        if ("bf_rate".equals(kind)) {


            // Convert the talent value back to the inverted internal rate
            int internalRate = (int) Math.round(1000 - (value * 10));

            // For example, 0.5 becomes round(1000 − 5) = 995. getDoubleTalentStat then turns 995
            // back into 0.5. The clamp keeps the stored rate within 0 to 1000.
            internalRate = Math.max(0, Math.min(1000, internalRate));

            PlayerPersistentData.setBfRate(target, internalRate);

            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_OTHER, target.m_7755_().getString(), value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_SELF, value), true);
            }
            return 1;
        }


        // For ce_efficiency, the range is already limited to 0.5 through 2.0, and only the
        // decimal-place check has been added.
        PlayerPersistentData.setCeEfficiency(target, value);
        if (explicitTarget != null) {
            source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_OTHER, target.m_7755_().getString(), value), true);
        } else {
            source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_SELF, value), true);
        }
        return 1;
    }


    public static int ctItadori(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity sourceEntity = source.m_81373_();
        if (!(sourceEntity instanceof Player player)) {
            source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }


        // A one-element array lets the ifPresent lambda set the result, because the lambda cannot
        // assign a captured local variable.
        final boolean[] isItadori = {false};
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (capOpt.isPresent()) {
            capOpt.ifPresent(vars -> {
                // Both slot values are rounded before comparing, so a stored 20.6 or 21.4 also
                // counts as 21. A match in either slot passes.
                long itadoriId = java.lang.Math.round(21.0);
                if (java.lang.Math.round(vars.PlayerCurseTechnique) == itadoriId || java.lang.Math.round(vars.PlayerCurseTechnique2) == itadoriId) {
                    isItadori[0] = true;
                }
            });
        }
        if (!isItadori[0]) {
            source.m_81352_(Component.m_237113_("You must be using Itadori's technique to run this command."));
            return 1;
        }


        // Players that are not ServerPlayer skip the search and get the server-only error.
        // Everything inside this block is wrapped, so any exception becomes a generic failure
        // message.
        if (player instanceof ServerPlayer) {
            try {

                Level lvl = player.m_9236_();
                if (!(lvl instanceof ServerLevel serverLevel)) {
                    source.m_81352_(Component.m_237113_("Invalid world."));
                    return 1;
                }


                Vec3 center = player.m_20182_();

                // The search box is built from a single point at the player's position and grown
                // by the constant 30000000.0D.
                AABB box = new AABB(center, center).m_82400_(30000000.0D);

                double nearestDistSq = Double.MAX_VALUE;
                Entity best = null;

                for (Entity ent : serverLevel.m_6443_(Entity.class, box, e -> true)) {
                    try {
                        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                        if (key == null) continue;

                        if (!"jujutsucraft".equals(key.m_135827_())) continue;
                        String path = key.m_135815_();
                        if (!"todo_aoi".equals(path)) continue;
                        // The strict less-than keeps the first entity found when two are at the
                        // same squared distance. Starting from Double.MAX_VALUE means the first
                        // match is always taken.
                        double dsq = center.m_82557_(ent.m_20182_());
                        if (dsq < nearestDistSq) {
                            nearestDistSq = dsq;
                            best = ent;
                        }
                    } catch (Throwable ignored) {}
                }

                // This outcome is reported with the same call as a success, not as an error, and
                // the handler returns 1.
                if (best == null) {
                    source.m_288197_(() -> Component.m_237115_("dordalin.command.itadori.not_found"), false);
                    return 1;
                }


                double dx = best.m_20185_() - player.m_20185_();
                double dz = best.m_20189_() - player.m_20189_();
                // The height difference runs from the player's y plus m_20192_() to the middle of
                // the target's height, which is y + m_20206_() / 2.
                double dy = (best.m_20186_() + best.m_20206_() / 2.0) - (player.m_20186_() + player.m_20192_());

                double horiz = Math.sqrt(dx * dx + dz * dz);
                // Yaw is atan2(dz, dx) in degrees minus 90. For example, a target straight along
                // +z gives 90 − 90 = 0, and one along +x gives 0 − 90 = −90.
                float newYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
                // Pitch is the negated elevation angle. For example, dy = 3 with horiz = 3 gives
                // atan2 = 45°, so the pitch is −45.
                float newPitch = (float) (-(Math.atan2(dy, horiz) * (180.0 / Math.PI)));

                if (player instanceof ServerPlayer sp) {
                    try {
                        // The position passed is the player's current position, so only the yaw
                        // and pitch change. If this call throws, the four setters below apply the
                        // angles instead.
                        sp.f_8906_.m_9774_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), newYaw, newPitch);
                    } catch (Throwable ignored) {
                        // Fall back to setting the rotation directly
                        sp.m_146922_(newYaw); sp.m_146926_(newPitch);
                        sp.m_5616_(newYaw); sp.m_5618_(newYaw);
                    }

                    // This flag is set on both paths, after the rotation has been applied either
                    // way.
                    sp.f_19864_ = true;
                }

                source.m_288197_(() -> Component.m_237115_("dordalin.command.itadori.found"), true);
            } catch (Throwable t) {
                source.m_81352_(Component.m_237113_("Failed to execute command."));
                // With debug logging on, the full throwable is logged at debug level. Otherwise
                // only the exception's simple class name is logged as a warning.
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ctItadori execution failed", t);
                } else {


                    DordaLinConstants.LOGGER.warn("ctItadori execution failed: {}", t.getClass().getSimpleName());
                }
            }
            return 1;
        }

        // This point is reached only when the source entity is a Player but not a ServerPlayer.
        source.m_81352_(Component.m_237113_("This command must be run on the server."));
        return 1;
    }


    /**
     * Requires a player source with either technique slot rounding to 30. It flips the persistent
     * boolean SMOOTH_PRAYER_SONG and reports the new value.
     */
    public static int ctMiguel(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity sourceEntity = source.m_81373_();

        if (!(sourceEntity instanceof Player)) {
            source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }

        Player player = (Player) sourceEntity;
        final boolean[] isMiguel = {false};
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (capOpt.isPresent()) {
            capOpt.ifPresent(vars -> {
                // As in ctItadori, each slot is rounded before it is compared with 30, and a match
                // in either slot passes.
                if (java.lang.Math.round(vars.PlayerCurseTechnique) == 30L || java.lang.Math.round(vars.PlayerCurseTechnique2) == 30L) {
                    isMiguel[0] = true;
                }
            });
        }

        if (!isMiguel[0]) {
            source.m_81352_(Component.m_237113_("You must be using Miguel's technique to run this command."));
            return 1;
        }

        if (player instanceof ServerPlayer) {
            try {
                // The toggle reads the flag and writes its inverse. Each run alternates the value,
                // and the message shows the value after the flip.
                boolean current = PlayerPersistentData.getBoolean(player, "SMOOTH_PRAYER_SONG");
                boolean next = !current;
                PlayerPersistentData.setBoolean(player, "SMOOTH_PRAYER_SONG", next);
                source.m_288197_(() -> Component.m_237113_("smoothPrayerSong: " + next), true);
            } catch (Throwable t) {
                source.m_81352_(Component.m_237113_("Failed to toggle smoothPrayerSong."));
                // Boolean.TRUE.equals treats a null config value as false, so the warn branch is
                // used in that case.
                if (Boolean.TRUE.equals(DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {


                    DordaLinConstants.LOGGER.debug("ctMiguel execution failed", t);
                } else {


                    DordaLinConstants.LOGGER.warn("ctMiguel execution failed: {}", t.getClass().getSimpleName());
                }
            }
            return 1;
        }

        source.m_81352_(Component.m_237113_("This command must be run on the server."));
        return 1;
    }


    /**
     * Rejects silently with 0 in every failure case except an unmastered skill, which messages the
     * caster. Requires the Gojo role, the completed dordalin:gojo_teleport advancement, and a
     * target in the same level.
     */
    public static int ctGojoTeleport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity sourceEntity = source.m_81373_();

        // A non-player source returns 0 with no message. This differs from the other handlers,
        // which report only_players and return 1.
        if (!(sourceEntity instanceof ServerPlayer caster)) return 0;


        if (!TechniqueRoleService.isGojo(caster)) return 0;


        // An exception anywhere in the advancement lookup also returns 0. Only a missing or
        // unfinished advancement messages the caster.
        try {
            Advancement adv = caster.m_20194_().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "gojo_teleport"));
            if (adv == null || !caster.m_8960_().m_135996_(adv).m_8193_()) {
                caster.m_213846_(Component.m_237115_("jujutsu.message.not_mastered"));
                return 0;
            }
        } catch (Throwable ignored) {
            return 0;
        }


        ServerPlayer target;
        try {
            // The "player" argument is read here rather than passed in, so this handler depends on
            // the node it is attached to defining that argument.
            target = EntityArgument.m_91474_(context, "player");
        } catch (CommandSyntaxException syntax) {
            return 0;
        }


        if (target == null) return 0;
        // The levels are compared by reference, so a target in another level is refused before any
        // position is computed.
        if (target.m_284548_() != caster.m_284548_()) return 0;


        boolean withNearby = false;
        try {
            // Brigadier throws IllegalArgumentException for an argument that is not in the
            // context. That lets the same handler serve nodes with and without withNearby.
            withNearby = BoolArgumentType.getBool(context, "withNearby");
        } catch (IllegalArgumentException ignored) {
            // The optional argument was not given
        }



        // The destination is chosen around the target's current position in the caster's level.
        // After the earlier check, that is also the target's level.
        Vec3 dest = GojoTeleportService.findRandomNearbyPosition(caster.m_284548_(), target.m_20182_(), 2);

        // withNearby and 3.0 are passed through unchanged, and this method does not check the
        // teleport's outcome.
        GojoTeleportService.teleportPreservingOffsets(caster, dest, withNearby, 3.0);


        try {
            MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
            // The cooldown effect has duration 100 and amplifier 0, with both trailing flags true.
            // It is applied after the teleport, and any failure to get or apply it is ignored.
            caster.m_7292_(new MobEffectInstance(cooldown, 100, 0, true, true));
        } catch (Throwable ignored) {
        }

        return 1;
    }


    /**
     * Requires a player source with either technique slot rounding to 6, and a finished
     * advancement for the requested shikigami. It then removes every matching jujutsucraft entity
     * in range whose OWNER_UUID names the caller and reports how many were removed.
     */
    public static int ctMegumi(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity sourceEntity = source.m_81373_();


        if (!(sourceEntity instanceof Player)) {
            source.m_81352_(Component.m_237115_("dordalin.command.common.only_players"));
            return 1;
        }


        // The name is lowercased with Locale.ROOT, so "Toad" and "TOAD" both look up skill_toad
        // and match lowercased registry paths.
        String shiki = StringArgumentType.getString(context, "shikigami").toLowerCase(Locale.ROOT);


        Player player = (Player) sourceEntity;
        final boolean[] isMegumi = {false};
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (capOpt.isPresent()) {
            capOpt.ifPresent(vars -> {
                // As in the other technique checks, each slot is rounded before comparing, and
                // either slot can match.
                if (java.lang.Math.round(vars.PlayerCurseTechnique) == 6L || java.lang.Math.round(vars.PlayerCurseTechnique2) == 6L) {
                    isMegumi[0] = true;
                }
            });
        }
        if (!isMegumi[0]) {
            source.m_81352_(Component.m_237113_("You must be using Megumi's technique to run this command."));
            return 1;
        }


        if (player instanceof ServerPlayer serverPlayer) {
            try {

                // The advancement id is built directly from the user's text, so an unknown name
                // simply finds no advancement.
                ResourceLocation advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_" + shiki);
                MinecraftServer server = serverPlayer.m_20194_();
                if (server == null) {
                    source.m_81352_(Component.m_237113_("Server unavailable."));
                    return 1;
                }
                Advancement adv = server.m_129889_().m_136041_(advId);

                // For example, "divine_dog_white" with no advancement of its own falls back to
                // skill_divine_dogs. Names that do not start with divine_dog get no fallback.
                if (adv == null && shiki != null && shiki.startsWith("divine_dog")) {
                    advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_divine_dogs");
                    adv = server.m_129889_().m_136041_(advId);
                }
                if (adv == null) {
                    source.m_81352_(Component.m_237113_("No matching advancement found for skill_" + shiki));
                    return 1;
                }
                // The caller is checked against the advancement progress for this player and must
                // have completed it before anything is removed.
                if (!serverPlayer.m_8960_().m_135996_(adv).m_8193_()) {
                    source.m_81352_(Component.m_237113_("You have not completed the required progression for this shikigami."));
                    return 1;
                }


                Level lvl = player.m_9236_();
                if (!(lvl instanceof ServerLevel serverLevel)) {
                    source.m_81352_(Component.m_237113_("Invalid world."));
                    return 1;
                }


                Vec3 center = player.m_20182_();
                // The scan box is built around the player's position with the constant 128.0D,
                // much smaller than ctItadori's search.
                AABB box = new AABB(center, center).m_82400_(128.0D);

                int killed = 0;

                // Each entity is handled in its own try, so one entity that throws is logged and
                // the scan continues with the next.
                for (Entity ent : serverLevel.m_6443_(Entity.class, box, e -> true)) {
                    try {
                        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                        if (key == null) continue;
                        if (!"jujutsucraft".equals(key.m_135827_())) continue;
                        String path = key.m_135815_().toLowerCase(Locale.ROOT);
                        // A substring match, but for a listed name a path that contains a longer
                        // listed name which itself contains the given name is skipped; for example,
                        // "toad" does not match a path containing "toad_2", while "divine_dog"
                        // still matches all three dogs.
                        if (!path.contains(shiki)) continue;
                        if (TEN_SHADOWS_NAMES.contains(shiki)
                                && TEN_SHADOWS_NAMES.stream().anyMatch(n -> n.length() > shiki.length()
                                        && n.contains(shiki) && path.contains(n))) continue;


                        // OWNER_UUID is read either as a UUID through m_128342_ or as a string
                        // parsed by UUID.fromString. A malformed string leaves owner null rather
                        // than failing.
                        var tag = ent.getPersistentData();
                        UUID owner = null;
                        try {
                            if (tag.m_128403_("OWNER_UUID")) {
                                owner = tag.m_128342_("OWNER_UUID");
                            } else if (tag.m_128441_("OWNER_UUID")) {
                                String s = tag.m_128461_("OWNER_UUID");
                                try { owner = UUID.fromString(s); } catch (IllegalArgumentException ignored) { }
                            }
                        } catch (Throwable t) {
                            if (Boolean.TRUE.equals(DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {


                                DordaLinConstants.LOGGER.debug("ctMegumi: failed reading OWNER_UUID", t);
                            } else {


                                DordaLinConstants.LOGGER.warn("ctMegumi: failed reading OWNER_UUID: {}", t.getClass().getSimpleName());
                            }
                        }
                        if (owner == null) {

                            // Fall back to comparing the raw string form of the owner UUID
                            boolean ownerMatches = false;
                            try {
                                String s = tag.m_128461_("OWNER_UUID");
                                // An empty string never matches. Otherwise the raw tag string must
                                // equal m_20149_() exactly, so the comparison is case-sensitive.
                                if (!s.isEmpty() && s.equals(player.m_20149_())) {
                                    ownerMatches = true;
                                }
                            } catch (Throwable ignored) {}

                            if (ownerMatches) {
                                try {
                                    Level lm = ent.m_9236_();
                                    if (lm instanceof ServerLevel entLevel) {
                                        try {
                                            // The procedure runs on the entity before m_146870_ is
                                            // called on it. If it throws, the removal and the
                                            // count still happen.
                                            DieTenShadowsTechniqueProcedure.execute(entLevel, ent);
                                        } catch (Throwable ignored) {}
                                    }
                                } catch (Throwable ignored) {}
                                ent.m_146870_();
                                killed++;
                            }
                        } else if (owner.equals(player.m_20148_())) {
                            try {
                                Level lm = ent.m_9236_();
                                if (lm instanceof ServerLevel entLevel) {
                                    try {
                                        DieTenShadowsTechniqueProcedure.execute(entLevel, ent);
                                    } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                            ent.m_146870_();
                            killed++;
                        }
                    } catch (Throwable t) {
                        // A failure on one entity is logged here in the same debug-or-warn style,
                        // and the remaining entities are still processed.
                        if (Boolean.TRUE.equals(DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {


                            DordaLinConstants.LOGGER.debug("ctMegumi: entity loop failed", t);
                        } else {


                            DordaLinConstants.LOGGER.warn("ctMegumi: entity loop failed: {}", t.getClass().getSimpleName());
                        }
                    }
                }

                // A count of zero is reported as an error naming the requested text. The handler
                // still returns 1 in both cases.
                if (killed > 0) {
                    final String msg = "Killed " + killed + " shikigami matching '" + shiki + "'.";
                    source.m_288197_(() -> Component.m_237113_(msg), true);
                } else {
                    source.m_81352_(Component.m_237113_("No owned shikigami matching '" + shiki + "' found nearby."));
                }
            } catch (Throwable t) {
                source.m_81352_(Component.m_237113_("Failed to execute command."));
                if (Boolean.TRUE.equals(DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())) {


                    DordaLinConstants.LOGGER.debug("ctMegumi execution failed", t);
                } else {


                    DordaLinConstants.LOGGER.warn("ctMegumi execution failed: {}", t.getClass().getSimpleName());
                }
            }
            return 1;
        }

        source.m_81352_(Component.m_237113_("This command must be run on the server."));
        return 1;
    }


    /**
     * Selects which of the four boolean innate talents the get and set handlers read or write. The
     * message keys are chosen by the same value.
     */
    public enum TalentKind {
        BARRIER,
        RCT,
        RCT_OUTPUT,
        PRODIGY
    }
}
