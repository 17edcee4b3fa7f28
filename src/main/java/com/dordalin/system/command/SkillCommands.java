/*
 * Defines Brigadier command nodes and executors that read and change per-player data for a
 * jujutsucraft add-on. The builder methods return literal nodes. Each executor passes either an
 * explicit player argument or null to a private get or set method. Null means the sender, who must
 * then be a ServerPlayer. Talent flags and stats go through PlayerPersistentData under a string or
 * enum selector. The ct* executors first check the caster's curse technique slots through the
 * jujutsucraft capability, then look up, toggle, aim, teleport or discard. The canUseCt*
 * predicates apply a similar technique check to a command source without running anything.
 */
package com.dordalin.system.command;

import com.dordalin.entity.technique.GojoTeleportService;
import com.dordalin.entity.technique.TechniqueRoleService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.CursePowerScalingService;
import com.dordalin.system.util.PlayerPersistentData;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only static members; the executors keep no state of their own between calls, and everything they
 * change is stored on players or entities.
 */
public class SkillCommands {

    /**
     * Selects which of the four boolean innate-talent flags in PlayerPersistentData getTalent and
     * setTalent read or write.
     */
    public enum TalentKind {
        BARRIER, RCT, RCT_OUTPUT, PRODIGY
    }

    /**
     * Translation keys come in SELF/OTHER pairs. SELF messages get only the value, while OTHER
     * messages get the target's name first and then the value. Both the get and the set paths use
     * the same pair.
     */
    private static final String MSG_TALENT_BF_SELF = "jja.command.jja.talent.bf.self";
    private static final String MSG_TALENT_BF_OTHER = "jja.command.jja.talent.bf.other";

    private static final String MSG_TALENT_CE_EFF_SELF = "jja.command.jja.talent.ce_efficiency.self";
    private static final String MSG_TALENT_CE_EFF_OTHER = "jja.command.jja.talent.ce_efficiency.other";

    private static final String MSG_TALENT_CE_POOL_SELF = "jja.command.jja.talent.ce_pool.self";
    private static final String MSG_TALENT_CE_POOL_OTHER = "jja.command.jja.talent.ce_pool.other";

    private static final String MSG_TALENT_BARRIER_SELF = "jja.command.jja.talent.barrier.self";
    private static final String MSG_TALENT_BARRIER_OTHER = "jja.command.jja.talent.barrier.other";

    private static final String MSG_TALENT_RCT_SELF = "jja.command.jja.talent.rct.self";
    private static final String MSG_TALENT_RCT_OTHER = "jja.command.jja.talent.rct.other";

    private static final String MSG_TALENT_RCT_OUTPUT_SELF = "jja.command.jja.talent.rct_output.self";
    private static final String MSG_TALENT_RCT_OUTPUT_OTHER = "jja.command.jja.talent.rct_output.other";

    private static final String MSG_TALENT_PRODIGY_SELF = "jja.command.jja.talent.prodigy.self";
    private static final String MSG_TALENT_PRODIGY_OTHER = "jja.command.jja.talent.prodigy.other";

    /**
     * Lower-case entity path names compared against jujutsucraft registry paths in ctMegumi. An
     * entry only has an effect if it matches the registry path character for character.
     */
    public static final java.util.Set<String> TEN_SHADOWS_NAMES = Set.of(
            "divine_dog_black", "divine_dog_white", "divine_dog_totality",
            "nue", "great_serpent", "max_elephant",
            "eight_handled_swrod_divergent_sila_divine_general_mahoraga",
            "rabbit_escape", "toad", "toad_2", "piercing_ox", "round_deer",
            "tiger_funeral", "merged_beast_agito"
    );

    /* =====================================================
     * TALENTS (TRUE / FALSE)
     * Talents:
     *   barrier, rct, rct_output, prodigy
     * ===================================================== */

    public static ArgumentBuilder<CommandSourceStack, ?> buildGetTalentNode(TalentKind kind, String nodeName) {
        // Without a player argument, the talent of the ServerPlayer running the command is read.
        // With the argument, the chosen player is read instead, and the OTHER message that
        // includes their name is used.
        return Commands.m_82127_(nodeName)
                .executes(ctx -> getTalent(ctx, kind, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> getTalent(ctx, kind, EntityArgument.m_91474_(ctx, "player")))
                );
    }

    public static ArgumentBuilder<CommandSourceStack, ?> buildSetTalentNode(TalentKind kind, String nodeName) {
        // The boolean value comes before the optional player, so "<node> true" sets the sender's
        // own flag and "<node> true <player>" sets someone else's. The value argument has no
        // executor without its value, so the bare literal does nothing.
        return Commands.m_82127_(nodeName)
                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                        .executes(ctx -> setTalent(ctx, kind, null, BoolArgumentType.getBool(ctx, "value")))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> setTalent(ctx, kind, EntityArgument.m_91474_(ctx, "player"), BoolArgumentType.getBool(ctx, "value")))
                        )
                );
    }

    /**
     * Returns 1 on every path, including refusals, so the result count does not tell success from
     * failure.
     */
    private static int getTalent(CommandContext<CommandSourceStack> context, TalentKind kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            // With no explicit target, anything other than a ServerPlayer (for example a console
            // or command block source) gets the only_players message, and nothing is read.
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        boolean value;
        // Each kind maps to its own PlayerPersistentData getter. The boolean result is then
        // reported as it is, with no conversion.
        switch (kind) {
            case BARRIER -> value = PlayerPersistentData.hasInnateBarrierTalent(target);
            case RCT -> value = PlayerPersistentData.hasInnateRctTalent(target);
            case RCT_OUTPUT -> value = PlayerPersistentData.hasInnateRctOutputTalent(target);
            case PRODIGY -> value = PlayerPersistentData.hasInnateProdigyTalent(target);
            default -> {
                source.m_81352_(Component.m_237115_("jja.command.talent.unknown_kind"));
                return 1;
            }
        }

        // The name is resolved once here and captured by the message lambdas below. Only the OTHER
        // variants use it.
        String targetName = target.m_7755_().getString();

        // This chain matches the kinds in the switch above. The message pair is chosen by kind,
        // and within a pair by whether a player argument was given, not by whether the target
        // happens to be the sender.
        if (kind == TalentKind.BARRIER) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_SELF, value), false);
            }
        } else if (kind == TalentKind.RCT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_SELF, value), false);
            }
        } else if (kind == TalentKind.RCT_OUTPUT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_SELF, value), false);
            }
        } else if (kind == TalentKind.PRODIGY) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_OTHER, targetName, value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_SELF, value), false);
            }
        } else {
            source.m_81352_(Component.m_237115_("jja.command.talent.unknown_kind"));
        }

        return 1;
    }

    /**
     * Writes first and then echoes the requested value back. It passes true as the second feedback
     * argument, where getTalent passes false. Returns 1 on all paths.
     */
    private static int setTalent(CommandContext<CommandSourceStack> context, TalentKind kind, ServerPlayer explicitTarget, boolean value) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        // The write goes through the PlayerPersistentData setter for the kind. The same value is
        // used afterwards in the message, so the echo shows what was asked for and does not
        // re-read storage.
        switch (kind) {
            case BARRIER -> PlayerPersistentData.setInnateBarrierTalent(target, value);
            case RCT -> PlayerPersistentData.setInnateRctTalent(target, value);
            case RCT_OUTPUT -> PlayerPersistentData.setInnateRctOutputTalent(target, value);
            case PRODIGY -> PlayerPersistentData.setInnateProdigyTalent(target, value);
            default -> {
                source.m_81352_(Component.m_237115_("jja.command.talent.unknown_kind"));
                return 1;
            }
        }

        String targetName = target.m_7755_().getString();

        // Uses the same message selection as getTalent, so a get and a set of the same talent
        // produce the same keys and argument order.
        if (kind == TalentKind.BARRIER) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BARRIER_SELF, value), true);
            }
        } else if (kind == TalentKind.RCT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_SELF, value), true);
            }
        } else if (kind == TalentKind.RCT_OUTPUT) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_RCT_OUTPUT_SELF, value), true);
            }
        } else if (kind == TalentKind.PRODIGY) {
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_OTHER, targetName, value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_PRODIGY_SELF, value), true);
            }
        } else {
            source.m_81352_(Component.m_237115_("jja.command.talent.unknown_kind"));
        }

        return 1;
    }

    /* =====================================================
     * INTEGER TALENT STATS (e.g. CE pool)
     * ===================================================== */

    public static ArgumentBuilder<CommandSourceStack, ?> buildGetIntTalentStatNode(String nodeName) {
        // Only ce_pool gets an executor and an optional player argument. Any other name comes back
        // as a bare literal with no executor or children.
        if ("ce_pool".equals(nodeName)) {
            return Commands.m_82127_(nodeName)
                    .executes(ctx -> getIntTalentStat(ctx, nodeName, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> getIntTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player")))
                    );
        } else if ("bf_rate".equals(nodeName)) {
            // bf_rate gets no executor in the integer builder. Its reading is wired in
            // buildGetDoubleTalentStatNode, which turns the stored integer into a decimal.
            return Commands.m_82127_(nodeName);
        }
        return Commands.m_82127_(nodeName);
    }

    public static ArgumentBuilder<CommandSourceStack, ?> buildSetIntTalentStatNode(String nodeName) {
        if ("ce_pool".equals(nodeName)) {
            // The Brigadier parser rejects values outside 100..400 before setIntTalentStat runs,
            // so that method never sees an out-of-range pool.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(100, 400))
                            .executes(ctx -> setIntTalentStat(ctx, nodeName, null, IntegerArgumentType.getInteger(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setIntTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"), IntegerArgumentType.getInteger(ctx, "value")))
                            )
                    );
        }
        // Names other than ce_pool produce a literal with nothing attached.
        return Commands.m_82127_(nodeName);
    }

    /**
     * Same target resolution as the talent methods. Only "ce_pool" is handled, and any other kind
     * string gets the unknown_stat message.
     */
    private static int getIntTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        if ("ce_pool".equals(kind)) {
            // The stored pool is shown as it is. With an explicit target, the target's display
            // name goes in front of the value.
            int value = PlayerPersistentData.getCePool(target);
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_OTHER,
                        target.m_7755_().getString(), value), false);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_SELF, value), false);
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("jja.command.talent.unknown_stat"));
        return 1;
    }

    private static int setIntTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget, int value) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        if ("ce_pool".equals(kind)) {
            // The pool is stored first. The curse power recompute then runs only if the capability
            // is present. Any Throwable from the lookup or the recompute is dropped, so the stored
            // pool and the feedback below still go through.
            PlayerPersistentData.setCePool(target, value);
            try {
                var vars = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (vars != null) {
                    CursePowerScalingService.recomputeCursePowerFormerAndMax(target, vars);
                }
            } catch (Throwable ignored) {
            }
            // The echo shows the requested value, which the parser has already limited to
            // 100..400.
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_OTHER,
                        target.m_7755_().getString(), value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_POOL_SELF, value), true);
            }
            return 1;
        }

        // Reached only for a kind other than ce_pool.
        source.m_81352_(Component.m_237115_("jja.command.talent.unknown_stat"));
        return 1;
    }

    /* =====================================================
     * DOUBLE TALENT STATS (e.g. CE efficiency, BF rate)
     * ===================================================== */

    public static ArgumentBuilder<CommandSourceStack, ?> buildGetDoubleTalentStatNode(String nodeName) {
        // ce_efficiency and bf_rate share one getter. The kind string decides inside
        // getDoubleTalentStat which value is read and how it is shown.
        if ("ce_efficiency".equals(nodeName) || "bf_rate".equals(nodeName)) {
            return Commands.m_82127_(nodeName)
                    .executes(ctx -> getDoubleTalentStat(ctx, nodeName, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> getDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player")))
                    );
        }
        return Commands.m_82127_(nodeName);
    }

    public static ArgumentBuilder<CommandSourceStack, ?> buildSetDoubleTalentStatNode(String nodeName) {
        if ("ce_efficiency".equals(nodeName)) {
            // ce_efficiency accepts 0.5..2.0 at parse time. setDoubleTalentStat then also demands
            // at most one decimal place.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.5, 2.0))
                            .executes(ctx -> setDoubleTalentStat(ctx, nodeName, null, DoubleArgumentType.getDouble(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"), DoubleArgumentType.getDouble(ctx, "value")))
                            )
                    );
        } else if ("bf_rate".equals(nodeName)) {
            // bf_rate accepts 0.1..0.8. With the conversion in setDoubleTalentStat, that range
            // ends up as stored integers 999 down to 992.
            return Commands.m_82127_(nodeName)
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.1, 0.8))
                            .executes(ctx -> setDoubleTalentStat(ctx, nodeName, null, DoubleArgumentType.getDouble(ctx, "value")))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> setDoubleTalentStat(ctx, nodeName, EntityArgument.m_91474_(ctx, "player"), DoubleArgumentType.getDouble(ctx, "value")))
                            )
                    );
        }
        return Commands.m_82127_(nodeName);
    }

    /**
     * Both supported kinds return right after sending their message. Only an unknown kind falls
     * through to the unknown_stat message.
     */
    private static int getDoubleTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        if ("ce_efficiency".equals(kind) || "bf_rate".equals(kind)) {
            if ("bf_rate".equals(kind)) {
                // The stored bf rate is an integer, and the number shown is (1000 - rate) / 10.
                // For example, a stored 995 is shown as 0.5 and a stored 992 as 0.8. A higher
                // stored rate shows a smaller number.
                int bfRate = PlayerPersistentData.getBfRate(target);
                double bfTalent = (1000.0 - bfRate) / 10.0;
                if (explicitTarget != null) {
                    source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_OTHER,
                            target.m_7755_().getString(), bfTalent), false);
                } else {
                    source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_SELF, bfTalent), false);
                }
                return 1;
            } else {
                // CE efficiency is stored and shown as the same double, with no conversion.
                double value = PlayerPersistentData.getCeEfficiency(target);
                if (explicitTarget != null) {
                    source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_OTHER,
                            target.m_7755_().getString(), value), false);
                } else {
                    source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_SELF, value), false);
                }
                return 1;
            }
        }

        source.m_81352_(Component.m_237115_("jja.command.talent.unknown_stat"));
        return 1;
    }

    /**
     * The kind is checked before the decimal rule, so an unknown stat is reported as unknown_stat
     * even when its value would also fail the rounding check.
     */
    private static int setDoubleTalentStat(CommandContext<CommandSourceStack> context, String kind, ServerPlayer explicitTarget, double value) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else {
            if (!(source.m_81373_() instanceof ServerPlayer sp)) {
                source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
                return 1;
            }
            target = sp;
        }

        if (!"ce_efficiency".equals(kind) && !"bf_rate".equals(kind)) {
            source.m_81352_(Component.m_237115_("jja.command.talent.unknown_stat"));
            return 1;
        }

        // Only accept multiples of 0.1
        if (Math.abs((value * 10.0) - Math.round(value * 10.0)) > 0.00001) {
            source.m_81352_(Component.m_237113_("Value must have at most 1 decimal place (e.g. 0.1, 1.5)."));
            return 1;
        }

        if ("bf_rate".equals(kind)) {
            // This inverts the display formula in getDoubleTalentStat. For example, 0.5 becomes
            // round(1000 - 5) = 995, and reading it back gives (1000 - 995) / 10 = 0.5.
            int internalRate = (int) Math.round(1000.0 - (value * 10.0));
            // Keeps the stored rate within 0..1000 whatever value arrives. With the parser range
            // of 0.1..0.8, the result already lies between 992 and 999.
            internalRate = Math.max(0, Math.min(1000, internalRate));
            PlayerPersistentData.setBfRate(target, internalRate);
            // The message carries the requested decimal, not the stored integer, so it matches
            // what a later get would display.
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_OTHER,
                        target.m_7755_().getString(), value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_BF_SELF, value), true);
            }
        } else {
            // CE efficiency is stored exactly as given, once it has passed the range and decimal
            // checks.
            PlayerPersistentData.setCeEfficiency(target, value);
            if (explicitTarget != null) {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_OTHER,
                        target.m_7755_().getString(), value), true);
            } else {
                source.m_288197_(() -> Component.m_237110_(MSG_TALENT_CE_EFF_SELF, value), true);
            }
        }

        return 1;
    }

    /* =====================================================
     * CUSTOM EXECUTES
     * ===================================================== */

    /* =========================
     * ITADORI – Look towards the nearest Aoi Todo
     * Condition: player is using technique id 21 (PlayerCurseTechnique or PlayerCurseTechnique2)
     * ========================= */
    public static int ctItadori(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The sender must be a Player. Otherwise the method drops to the only_players message at
        // the end.
        Entity rawEntity = source.m_81373_();
        if (rawEntity instanceof Player player) {
            // A one-element array lets the lambda passed to ifPresent set the result, since a
            // local captured by a lambda must be effectively final.
            boolean[] isItadori = {false};
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            // Without the capability, the flag stays false and the command refuses as if another
            // technique were in use.
            if (capOpt.isPresent()) {
                capOpt.ifPresent(vars -> {
                    long itadoriId = Math.round(21.0); // Itadori technique id is 21
                    // Both stored slots are doubles and are rounded before the comparison. A slot
                    // holding 20.6 therefore rounds to 21 and counts, while 21.5 rounds to 22 and
                    // does not.
                    if (Math.round(vars.PlayerCurseTechnique) == itadoriId
                            || Math.round(vars.PlayerCurseTechnique2) == itadoriId) {
                        isItadori[0] = true;
                    }
                });
            }

            if (!isItadori[0]) {
                source.m_81352_(Component.m_237113_("You must be using Itadori's technique to run this command."));
                return 1;
            }

            // The search and the aiming below need a ServerPlayer. Any other Player gets the "must
            // be run on the server" message.
            if (player instanceof ServerPlayer serverPlayer) {
                try {
                    if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
                        source.m_81352_(Component.m_237113_("Invalid world."));
                        return 1;
                    }
                    Vec3 center = player.m_20182_();
                    // The box is grown by 30000000 in every direction around the player's
                    // position, so the search is not limited by distance within this level.
                    AABB box = new AABB(center, center).m_82400_(30000000);
                    double nearestDistSq = Double.MAX_VALUE;
                    Entity best = null;
                    // The predicate accepts every entity. Filtering happens by registry key inside
                    // the loop, and each entity has its own try block, so one failure does not end
                    // the search.
                    for (Entity ent : serverLevel.m_6443_(Entity.class, box, e -> true)) {
                        try {
                            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                            if (key == null)
                                continue;
                            if (!"jujutsucraft".equals(key.m_135827_()))
                                continue;
                            String path = key.m_135815_();
                            if (!"todo_aoi".equals(path))
                                continue;
                            // Squared distances are compared, which avoids a square root. Ties
                            // keep whichever was found first.
                            double dsq = center.m_82557_(ent.m_20182_());
                            if (dsq < nearestDistSq) {
                                nearestDistSq = dsq;
                                best = ent;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // No match produces a message and returns 1, and the player's view is left
                    // unchanged.
                    if (best == null) {
                        source.m_288197_(() -> Component.m_237115_("jja.command.itadori.not_found"), false); // todo_aoi not found
                        return 1;
                    }
                    // dx, dy and dz run from the player's eye height to the middle of the target's
                    // height.
                    double dx = best.m_20185_() - player.m_20185_();
                    double dz = best.m_20189_() - player.m_20189_();
                    double dy = (best.m_20186_() + (best.m_20206_() / 2.0)) - (player.m_20186_() + player.m_20192_());
                    double horiz = Math.sqrt(dx * dx + dz * dz);
                    // Yaw is atan2(dz, dx) in degrees minus 90. For a target at dx 0, dz 10, that
                    // is 90 - 90 = 0. Pitch is the negated elevation angle, so dy 5 with horiz 5
                    // gives -45.
                    float newYaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                    float newPitch = (float) -(Math.atan2(dy, horiz) * 180.0 / Math.PI);
                    if (player instanceof ServerPlayer sp) {
                        try {
                            // The first attempt moves the player to their own position with the
                            // new angles. If it throws, the fallback sets the rotation through
                            // four setters on the player object instead.
                            sp.f_8906_.m_9774_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), newYaw, newPitch);
                        } catch (Throwable t) {
                            sp.m_146922_(newYaw);
                            sp.m_146926_(newPitch);
                            sp.m_5616_(newYaw);
                            sp.m_5618_(newYaw);
                        }
                        // f_19864_ is set after either path, whether or not the first attempt
                        // worked.
                        sp.f_19864_ = true;
                    }
                    source.m_288197_(() -> Component.m_237115_("jja.command.itadori.found"), true); // todo_aoi found!
                } catch (Throwable t) {
                    source.m_81352_(Component.m_237113_("Failed to execute command."));
                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        DordaLinConstants.LOGGER.debug("ctItadori execution failed", t);
                    } else {
                        DordaLinConstants.LOGGER.warn("ctItadori execution failed: {}", t.getClass().getSimpleName());
                    }
                }
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("This command must be run on the server."));
                return 1;
            }
        }

        source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
        return 1;
    }

    /* =========================
     * YUTA – Information about rika_2 stored curse power
     * Condition: player is using technique id 5
     * ========================= */
    public static int ctYuta(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity rawEntity = source.m_81373_();
        if (rawEntity instanceof Player player) {
            // The check goes through isUsingTechnique with id 5, which applies the same rounded
            // two-slot test that other commands here write out inline.
            if (!isUsingTechnique(player, 5.0)) {
                source.m_81352_(Component.m_237113_("You must be using Yuta's technique to run this command."));
                return 1;
            }

            // The stored double is read from the player's persistent data, and any negative value
            // is shown as 0.
            double stored = Math.max(
                    player.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"),
                    0.0
            );

            // Locale.ROOT keeps the decimal point as "." whatever the server locale is. For
            // example, 3.5 is shown as "3.50".
            source.m_288197_(() -> Component.m_237113_(
                    String.format(Locale.ROOT, "rika_2 stored curse power: %.2f", stored)), false);
            return 1;
        }

        source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
        return 1;
    }

    /* =========================
     * MIGUEL – Smooth Prayer Song toggle
     * Condition: player is using technique id 30 (PlayerCurseTechnique or PlayerCurseTechnique2)
     * Effect: toggles SMOOTH_PRAYER_SONG persistent data on the player
     * ========================= */
    public static int ctMiguel(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity rawEntity = source.m_81373_();
        // The technique test is the same rounded two-slot check with id 30. canUseCtMiguel uses
        // TechniqueRoleService.isMiguel instead, so the two checks are separate code.
        if (rawEntity instanceof Player player) {
            boolean[] isMiguel = {false};
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if (capOpt.isPresent()) {
                capOpt.ifPresent(vars -> {
                    if (Math.round(vars.PlayerCurseTechnique) == 30L
                            || Math.round(vars.PlayerCurseTechnique2) == 30L) {
                        isMiguel[0] = true;
                    }
                });
            }

            if (!isMiguel[0]) {
                source.m_81352_(Component.m_237113_("You must be using Miguel's technique to run this command."));
                return 1;
            }

            // Unlike ctNaoya, the toggle here also requires a ServerPlayer.
            if (player instanceof ServerPlayer serverPlayer) {
                try {
                    // This reads the flag, inverts it and writes it back, so each run flips it.
                    // For example, stored false becomes true and the message reads
                    // "smoothPrayerSong: true".
                    boolean current = PlayerPersistentData.getBoolean(player, "SMOOTH_PRAYER_SONG");
                    boolean next = !current;
                    PlayerPersistentData.setBoolean(player, "SMOOTH_PRAYER_SONG", next);
                    source.m_288197_(() -> Component.m_237113_("smoothPrayerSong: " + next), true);
                } catch (Throwable t) {
                    source.m_81352_(Component.m_237113_("Failed to toggle smoothPrayerSong."));
                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        DordaLinConstants.LOGGER.debug("ctMiguel execution failed", t);
                    } else {
                        DordaLinConstants.LOGGER.warn("ctMiguel execution failed: {}", t.getClass().getSimpleName());
                    }
                }
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("This command must be run on the server."));
                return 1;
            }
        }

        source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
        return 1;
    }

    /* =========================
     * NAOYA – Fast frames toggle
     * Condition: player is using technique id 19 (PlayerCurseTechnique or PlayerCurseTechnique2)
     * Effect: toggles JJA_CT_NAOYA persistent data on the player
     * ========================= */
    public static int ctNaoya(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity rawEntity = source.m_81373_();
        // Naoya's check is the same rounded two-slot test with id 19. The toggle that follows runs
        // for any Player, with no ServerPlayer check.
        if (rawEntity instanceof Player player) {
            // Check for technique id 19
            boolean[] isNaoya = {false};
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if (capOpt.isPresent()) {
                capOpt.ifPresent(vars -> {
                    if (Math.round(vars.PlayerCurseTechnique) == 19L
                            || Math.round(vars.PlayerCurseTechnique2) == 19L) {
                        isNaoya[0] = true;
                    }
                });
            }

            if (!isNaoya[0]) {
                source.m_81352_(Component.m_237113_("You must be using Naoya's technique to run this command."));
                return 1;
            }

            try {
                // The same read-invert-write toggle as ctMiguel, on a different key, so the two
                // flags are independent.
                boolean current = PlayerPersistentData.getBoolean(player, "JJA_CT_NAOYA");
                boolean next = !current;
                PlayerPersistentData.setBoolean(player, "JJA_CT_NAOYA", next);
                // Echo back the new state for visibility
                source.m_288197_(() -> Component.m_237113_("naoyaFastFrames: " + next), true);
            } catch (Throwable t) {
                source.m_81352_(Component.m_237113_("Failed to update naoyaFastFrames."));
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ctNaoya execution failed", t);
                } else {
                    DordaLinConstants.LOGGER.warn("ctNaoya execution failed: {}", t.getClass().getSimpleName());
                }
            }
            return 1;
        }

        source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
        return 1;
    }

    /* =========================
     * GOJO – Teleport command
     * Condition: caster is Gojo and has the gojo_teleport advancement
     * Effect: teleports caster to a random position near <player>
     * ========================= */
    public static int ctGojoTeleport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity rawEntity = source.m_81373_();
        // Every refusal in this method returns 0 silently, with no message to the source. The only
        // exception is the missing advancement, which sends not_mastered to the caster.
        if (!(rawEntity instanceof ServerPlayer caster)) {
            return 0;
        }

        // Only Gojo can use this command
        if (!TechniqueRoleService.isGojo(caster)) {
            return 0;
        }

        // Advancement gate: require the gojo_teleport advancement
        try {
            // The advancement dordalin:gojo_teleport must exist and be completed. A missing
            // advancement is treated like an incomplete one, and any exception during the lookup
            // also refuses with 0.
            Advancement adv = caster.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "gojo_teleport"));
            if (adv == null || !caster.m_8960_().m_135996_(adv).m_8193_()) {
                caster.m_213846_(Component.m_237115_("jujutsu.message.not_mastered"));
                return 0;
            }
        } catch (Throwable ignored) {
            return 0;
        }

        ServerPlayer target;
        try {
            // A player argument that cannot be resolved ends the command with 0 instead of
            // propagating the syntax exception.
            target = EntityArgument.m_91474_(context, "player");
        } catch (CommandSyntaxException e) {
            return 0;
        }
        if (target == null) {
            return 0;
        }

        // Cross-dimension safety: only allow teleport if in same level
        if (target.m_284548_() != caster.m_284548_()) {
            return 0;
        }

        boolean withNearby;
        try {
            // withNearby is optional. When the argument is absent, the getter throws
            // IllegalArgumentException, which is read as false.
            withNearby = BoolArgumentType.getBool(context, "withNearby");
        } catch (IllegalArgumentException ignored) {
            withNearby = false;
        }

        // A destination is picked near the target's position in the caster's level, then the
        // caster is moved there. The withNearby flag and the 3.0 are passed to the teleport
        // service.
        Vec3 dest = GojoTeleportService.findRandomNearbyPosition(caster.m_284548_(), target.m_20182_(), 2);
        GojoTeleportService.teleportPreservingOffsets(caster, dest, withNearby, 3.0);
        // Apply teleport cooldown (100 ticks)
        try {
            // The cooldown effect lasts 100 ticks at amplifier 0. A failure to apply it is
            // dropped, and the teleport that already happened stays.
            var cd = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
            caster.m_7292_(new MobEffectInstance(cd, 100, 0, true, true));
        } catch (Throwable ignored) {}
        return 1;
    }

    /* =========================
     * MEGUMI – Release all owned shikigami of a given type
     * Condition: player is using Megumi (technique id 6 in either curse slot)
     *            and has the advancement jujutsucraft:skill_<type>
     * Effect: discards every owned jujutsucraft mob within 128 blocks whose id contains <type>
     * ========================= */
    public static int ctMegumi(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity rawEntity = source.m_81373_();
        if (rawEntity instanceof Player player) {
            // The shikigami name is lower-cased with Locale.ROOT before use, so both the
            // advancement id and the path matching work in lower case.
            String shiki = StringArgumentType.getString(context, "shikigami").toLowerCase(Locale.ROOT);

            // Verify technique is Megumi (id 6 across either slot)
            boolean[] isMegumi = {false};
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if (capOpt.isPresent()) {
                capOpt.ifPresent(vars -> {
                    if (Math.round(vars.PlayerCurseTechnique) == 6L
                            || Math.round(vars.PlayerCurseTechnique2) == 6L) {
                        isMegumi[0] = true;
                    }
                });
            }

            if (!isMegumi[0]) {
                source.m_81352_(Component.m_237113_("You must be using Megumi's technique to run this command."));
                return 1;
            }

            // The advancement lookup, the search and the discards all need a ServerPlayer. Other
            // Players get the "must be run on the server" message.
            if (player instanceof ServerPlayer serverPlayer) {
                try {
                    // Check advancement mapping
                    ResourceLocation advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_" + shiki);
                    MinecraftServer server = serverPlayer.m_20194_();
                    if (server == null) {
                        source.m_81352_(Component.m_237113_("Server unavailable."));
                        return 1;
                    }
                    Advancement adv = server.m_129889_().m_136041_(advId);
                    // If not found and a divine dog path was specified, try the unified divine dogs advancement
                    if (adv == null && shiki != null && shiki.startsWith("divine_dog")) {
                        advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_divine_dogs");
                        adv = server.m_129889_().m_136041_(advId);
                    }
                    if (adv == null) {
                        source.m_81352_(Component.m_237113_("No matching advancement found for skill_" + shiki));
                        return 1;
                    }
                    // An advancement that exists but is not completed refuses the command before
                    // any entity is touched.
                    if (!serverPlayer.m_8960_().m_135996_(adv).m_8193_()) {
                        source.m_81352_(Component.m_237113_("You have not completed the required progression for this shikigami."));
                        return 1;
                    }

                    if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
                        source.m_81352_(Component.m_237113_("Invalid world."));
                        return 1;
                    }

                    Vec3 center = player.m_20182_();
                    // The search area is a box reaching 128 blocks along each axis, so entities
                    // near its corners can be farther than 128 blocks away in a straight line.
                    AABB box = new AABB(center, center).m_82400_(128);
                    int killed = 0;

                    for (Entity ent : serverLevel.m_6443_(Entity.class, box, e -> true)) {
                        try {
                            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                            if (key == null)
                                continue;
                            if (!"jujutsucraft".equals(key.m_135827_()))
                                continue;
                            // This is a substring match on the lower-cased entity path, but for a
                            // listed name a path that contains a longer listed name which itself
                            // contains the given name is skipped. For example, "toad" does not
                            // match toad_2, and "divine_dog" matches all three divine dogs.
                            String path = key.m_135815_().toLowerCase(Locale.ROOT);
                            // Matching is by substring. "dog", for example, matches every path
                            // containing "dog".
                            if (!path.contains(shiki))
                                continue;
                            if (TEN_SHADOWS_NAMES.contains(shiki)
                                    && TEN_SHADOWS_NAMES.stream().anyMatch(n -> n.length() > shiki.length()
                                            && n.contains(shiki) && path.contains(n)))
                                continue;

                            // Ownership check
                            CompoundTag tag = ent.getPersistentData();
                            // The owner is read first as a UUID value and, failing that, as a
                            // string parsed with UUID.fromString. A string that does not parse
                            // leaves owner null.
                            UUID owner = null;
                            try {
                                if (tag.m_128403_("OWNER_UUID")) {
                                    owner = tag.m_128342_("OWNER_UUID");
                                } else if (tag.m_128441_("OWNER_UUID")) {
                                    String s = tag.m_128461_("OWNER_UUID");
                                    try {
                                        owner = UUID.fromString(s);
                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            } catch (Throwable t) {
                                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                    DordaLinConstants.LOGGER.debug("ctMegumi: failed reading OWNER_UUID", t);
                                } else {
                                    DordaLinConstants.LOGGER.warn("ctMegumi: failed reading OWNER_UUID: {}", t.getClass().getSimpleName());
                                }
                            }
                            boolean ownerMatches = false;
                            // With a UUID, ownership is exact UUID equality with the player. With
                            // no UUID read, the raw string tag is compared with the player's UUID
                            // string, and an empty string never matches.
                            if (owner != null) {
                                ownerMatches = owner.equals(player.m_20148_());
                            } else {
                                try {
                                    String s = tag.m_128461_("OWNER_UUID");
                                    if (!s.isEmpty()) {
                                        if (s.equals(player.m_20149_()))
                                            ownerMatches = true;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }

                            // Entities the player does not own are skipped and not counted.
                            if (ownerMatches) {
                                // Run the Ten Shadows dismissal procedure before discarding
                                try {
                                    // The Ten Shadows dismissal procedure runs before the discard.
                                    // Each of its failures is swallowed, so the entity is still
                                    // discarded and counted.
                                    if (ent.m_9236_() instanceof ServerLevel entityLevel) {
                                        try {
                                            DieTenShadowsTechniqueProcedure.execute(entityLevel, ent);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }

                                ent.m_146870_();
                                killed++;
                            }
                        } catch (Throwable t) {
                            // Each entity has its own catch, so a failure on one is logged and the
                            // loop moves on to the next.
                            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                DordaLinConstants.LOGGER.debug("ctMegumi: entity loop failed", t);
                            } else {
                                DordaLinConstants.LOGGER.warn("ctMegumi: entity loop failed: {}", t.getClass().getSimpleName());
                            }
                        }
                    }

                    // Zero discards produces a failure message instead of a count. Either way the
                    // method returns 1.
                    if (killed > 0) {
                        String msg = "Killed " + killed + " shikigami matching '" + shiki + "'.";
                        source.m_288197_(() -> Component.m_237113_(msg), true);
                    } else {
                        source.m_81352_(Component.m_237113_("No owned shikigami matching '" + shiki + "' found nearby."));
                    }
                } catch (Throwable t) {
                    source.m_81352_(Component.m_237113_("Failed to execute command."));
                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        DordaLinConstants.LOGGER.debug("ctMegumi execution failed", t);
                    } else {
                        DordaLinConstants.LOGGER.warn("ctMegumi execution failed: {}", t.getClass().getSimpleName());
                    }
                }
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("This command must be run on the server."));
                return 1;
            }
        }

        source.m_81352_(Component.m_237115_("jja.command.common.only_players"));
        return 1;
    }

    /* =========================
     * Condition helpers
     * ========================= */
    public static boolean canUseCtItadori(CommandSourceStack source) {
        // These predicates only test the source's Player and technique, never advancements or the
        // argument. Itadori, Yuta and Naoya use the rounded slot check, while Miguel, Gojo and
        // Megumi use TechniqueRoleService.
        return source.m_81373_() instanceof Player player && isUsingTechnique(player, 21.0);
    }

    public static boolean canUseCtYuta(CommandSourceStack source) {
        return source.m_81373_() instanceof Player player && isUsingTechnique(player, 5.0);
    }

    public static boolean canUseCtMiguel(CommandSourceStack source) {
        return source.m_81373_() instanceof Player player && TechniqueRoleService.isMiguel(player);
    }

    public static boolean canUseCtNaoya(CommandSourceStack source) {
        return source.m_81373_() instanceof Player player && isUsingTechnique(player, 19.0);
    }

    public static boolean canUseCtGojo(CommandSourceStack source) {
        return source.m_81373_() instanceof Player player && TechniqueRoleService.isGojo(player);
    }

    public static boolean canUseCtMegumi(CommandSourceStack source) {
        return source.m_81373_() instanceof Player player && TechniqueRoleService.isMegumi(player);
    }

    /**
     * Returns false for a null player or a missing capability. Otherwise, both technique slots are
     * rounded and compared with the rounded id. For example, an id of 5.0 matches a slot holding
     * 4.7 or 5.2.
     */
    private static boolean isUsingTechnique(Player player, double techniqueId) {
        if (player == null)
            return false;
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (!capOpt.isPresent())
            return false;
        boolean[] matched = {false};
        capOpt.ifPresent(vars -> {
            long id = Math.round(techniqueId);
            if (Math.round(vars.PlayerCurseTechnique) == id
                    || Math.round(vars.PlayerCurseTechnique2) == id) {
                matched[0] = true;
            }
        });
        return matched[0];
    }
}
