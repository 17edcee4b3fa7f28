/*
 * Registers one Brigadier command tree rooted at the literal jja. It has a get branch that reads
 * per-player stats and talents, a ct branch whose technique actions are each gated by their own
 * SkillCommands predicate, and a set branch whose numeric values are bounded below. Most get and
 * set leaves run the same handler both with and without a trailing player argument. The two
 * resolve helpers read such an optional player argument and fall back to the sender. Suggestion
 * lambdas supply completions: a fixed colour list, the server's player names, and shikigami names
 * found by scanning entities near the sender.
 */
package com.dordalin.system.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Holds no state; it consists only of static helpers and the register entry point.
 */
public class DordaLinCommands {

    /**
     * A null player with the flag true means a player argument was given but did not resolve. A
     * null player with the flag false means there was neither an argument nor a player sender.
     */
    public record TargetPlayerOrSelf(Player player, boolean hasPlayerArg) {}

    /**
     * Brigadier throws IllegalArgumentException when the context has no argument named player, and
     * that is taken as "not given", which triggers the fallback to the source entity. A
     * CommandSyntaxException means the argument was present but did not resolve, so there is no
     * fallback.
     */
    public static TargetPlayerOrSelf resolveTargetPlayerOrSelf(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // Prefer explicit argument when present; fall back to sender when not provided.
        Player target = null;
        // Stays false only on the fallback path.
        boolean hasPlayerArg = false;
        try {
            // Throws one of the two exceptions below instead of returning null.
            target = EntityArgument.m_91474_(context, "player");
            hasPlayerArg = true;
        } catch (CommandSyntaxException e) {
            // Reports the argument as present with a null target, so a caller can report a failed
            // selector rather than silently acting on the sender.
            hasPlayerArg = true;
        } catch (IllegalArgumentException ignored) {
            // A console or non-player entity source leaves the target null.
            if (source.m_81373_() instanceof Player p) {
                target = p;
            }
        }

        return new TargetPlayerOrSelf(target, hasPlayerArg);
    }

    /**
     * Same shape as TargetPlayerOrSelf, narrowed to ServerPlayer.
     */
    public record TargetServerPlayerOrSelf(ServerPlayer player, boolean hasPlayerArg) {}

    /**
     * Works the same way as resolveTargetPlayerOrSelf, but the fallback also requires the sender
     * to be a ServerPlayer, so a Player of any other class gives a null target.
     */
    public static TargetServerPlayerOrSelf resolveTargetServerPlayerOrSelf(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        ServerPlayer target = null;
        boolean hasPlayerArg = false;
        try {
            target = EntityArgument.m_91474_(context, "player");
            hasPlayerArg = true;
        } catch (CommandSyntaxException e) {
            hasPlayerArg = true;
        } catch (IllegalArgumentException ignored) {
            if (source.m_81373_() instanceof ServerPlayer sp) {
                target = sp;
            }
        }

        return new TargetServerPlayerOrSelf(target, hasPlayerArg);
    }

    /**
     * Builds the whole tree in one chained expression, so each then nests under the builder it is
     * chained on, and the closing parentheses decide the level. get, ct and set all hang directly
     * off jja, while default_gamerule sits under set. In each stat leaf, both the literal and its
     * player child execute the same handler, giving forms such as jja get fame and jja get fame
     * <player>. A requires predicate on a literal also shuts off every child below it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Nodes without requires are open to any source: under get these are remaining_revives,
        // attack_target and curtain_radius, and under set they are attack_target and
        // curtain_radius. The ct literal itself has none, but each ct child carries its own
        // SkillCommands predicate. Value arguments are bounded below at 0, and set
        // remaining_revives accepts only 0 to 3. ct gojo has no executes of its own, so it needs a
        // player and optionally a withNearby boolean, and ct megumi likewise needs a shikigami
        // word. Talent nodes come from SkillCommands builders.
        dispatcher.register(Commands.m_82127_("jja")
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82127_("rct_healed")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getRCTHealed)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getRCTHealed)))
                        .then(Commands.m_82127_("de_used")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getDomainUsed)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getDomainUsed)))
                    .then(Commands.m_82127_("remaining_revives")
                        .executes(StatCommands::getRemainingRevives)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(StatCommands::getRemainingRevives)))
                        .then(Commands.m_82127_("simple_domain_used")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getSimpleDomainUsed)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getSimpleDomainUsed)))
                        .then(Commands.m_82127_("bf_landed")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getBfLanded)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getBfLanded)))
                    .then(Commands.m_82127_("talent")
                        .requires(source -> source.m_6761_(2))
                        .then(SkillCommands.buildGetTalentNode(SkillCommands.TalentKind.BARRIER, "barrier"))
                        .then(SkillCommands.buildGetTalentNode(SkillCommands.TalentKind.RCT, "rct"))
                        .then(SkillCommands.buildGetTalentNode(SkillCommands.TalentKind.RCT_OUTPUT, "rct_output"))
                        .then(SkillCommands.buildGetTalentNode(SkillCommands.TalentKind.PRODIGY, "prodigy"))
                        .then(SkillCommands.buildGetIntTalentStatNode("ce_pool"))
                        .then(SkillCommands.buildGetDoubleTalentStatNode("ce_efficiency"))
                        .then(SkillCommands.buildGetDoubleTalentStatNode("bf_rate")))
                        .then(Commands.m_82127_("fame")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getFame)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getFame)))
                        .then(Commands.m_82127_("ct_used")
                                .requires(source -> source.m_6761_(2))
                                .executes(StatCommands::getTechniqueUsed)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getTechniqueUsed)))
                        .then(Commands.m_82127_("ce_color")
                                .requires(source -> source.m_6761_(2))
                                .executes(MiscCommands::getCurseEnergyColor)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(MiscCommands::getCurseEnergyColor)))
                        .then(Commands.m_82127_("attack_target")
                                .executes(StatCommands::getAttackTarget)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(StatCommands::getAttackTarget)))
                        .then(Commands.m_82127_("curtain_radius")
                                .executes(MiscCommands::getCurtainRadius)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(MiscCommands::getCurtainRadius))))
                .then(Commands.m_82127_("ct")
                        .then(Commands.m_82127_("itadori")
                                .requires(SkillCommands::canUseCtItadori)
                                .executes(SkillCommands::ctItadori))
                        .then(Commands.m_82127_("yuta")
                                .requires(SkillCommands::canUseCtYuta)
                                .executes(SkillCommands::ctYuta))
                        .then(Commands.m_82127_("miguel")
                                .requires(SkillCommands::canUseCtMiguel)
                                .executes(SkillCommands::ctMiguel))
                        .then(Commands.m_82127_("naoya")
                                .requires(SkillCommands::canUseCtNaoya)
                                .executes(SkillCommands::ctNaoya))
                        .then(Commands.m_82127_("gojo")
                                .requires(SkillCommands::canUseCtGojo)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(SkillCommands::ctGojoTeleport)
                                        .then(Commands.m_82129_("withNearby", BoolArgumentType.bool())
                                                .executes(SkillCommands::ctGojoTeleport))))
                        .then(Commands.m_82127_("megumi")
                                .requires(SkillCommands::canUseCtMegumi)
                                .then(Commands.m_82129_("shikigami", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Suggests only shikigami type paths that appear near
                                            // the sender, belong to the sender, and whose matching
                                            // advancement the sender has completed. Failures are
                                            // swallowed, so completion yields whatever was
                                            // collected so far, or nothing.
                                            var src = context.getSource();
                                            net.minecraft.world.entity.Entity entity = src.m_81373_();
                                            // Non-player sources get no suggestions.
                                            if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return builder.buildFuture();

                                            // A Player that is not a ServerPlayer gets none
                                            // either, because advancement progress is read through
                                            // the ServerPlayer below.
                                            if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return builder.buildFuture();

                                            try {
                                                var server = sp.m_20194_();
                                                // Without a server, the advancement lookup cannot
                                                // run, so nothing is suggested.
                                                if (server == null) return builder.buildFuture();
                                                // If the level is not a ServerLevel, this cast
                                                // throws into the outer catch and completion is
                                                // empty.
                                                var level = (ServerLevel) sp.m_9236_();

                                                net.minecraft.world.phys.Vec3 center = player.m_20182_();
                                                // Starts from a zero-size box at the player's
                                                // position and widens it by 128, so the scan covers
                                                // 128 blocks each way on every axis.
                                                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(center, center).m_82400_(128);

                                                // A set, so a path is suggested once even when
                                                // several matching entities of that type are nearby.
                                                java.util.Set<String> found = new java.util.HashSet<>();

                                                // The predicate accepts every entity; all filtering
                                                // happens inside the loop.
                                                for (net.minecraft.world.entity.Entity ent : level.m_6443_(net.minecraft.world.entity.Entity.class, box, e -> true)) {
                                                    // A per-entity try, so one entity that throws is
                                                    // skipped without ending the scan.
                                                    try {
                                                        var key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                                                        if (key == null) continue;
                                                        // Only entity types registered under the
                                                        // jujutsucraft namespace are considered.
                                                        if (!"jujutsucraft".equals(key.m_135827_())) continue;
                                                        String path = key.m_135815_();
                                                        // Within that namespace, only paths listed in
                                                        // TEN_SHADOWS_NAMES qualify.
                                                        if (!SkillCommands.TEN_SHADOWS_NAMES.contains(path)) continue;

                                                        // check owner matches player
                                                        net.minecraft.nbt.CompoundTag tag = ent.getPersistentData();
                                                        java.util.UUID owner = null;
                                                        try {
                                                            // The owner may be stored in UUID form or as a
                                                            // string. The UUID form is checked first; a string
                                                            // is parsed, and a malformed one leaves owner null.
                                                            if (tag.m_128403_("OWNER_UUID")) owner = tag.m_128342_("OWNER_UUID");
                                                            else if (tag.m_128441_("OWNER_UUID")) {
                                                                String s = tag.m_128461_("OWNER_UUID");
                                                                try { owner = java.util.UUID.fromString(s); } catch (IllegalArgumentException ignored) {}
                                                            }
                                                        } catch (Throwable ignored) {}

                                                        // Stays false unless one of the two comparisons
                                                        // below succeeds.
                                                        boolean ownerMatches = false;
                                                        if (owner != null) ownerMatches = owner.equals(player.m_20148_());
                                                        else {
                                                            try {
                                                                // When parsing gave no owner, the raw string is
                                                                // compared with the player's UUID text; an empty
                                                                // string never matches.
                                                                String s = tag.m_128461_("OWNER_UUID");
                                                                if (!s.isEmpty() && s.equals(player.m_20149_())) ownerMatches = true;
                                                            } catch (Throwable ignored) {}
                                                        }

                                                        // Entities owned by anyone else are ignored.
                                                        if (!ownerMatches) continue;

                                                        // check advancement unlocked for 'path' (player must have advancement jujutsucraft:skill_<path>)
                                                        ResourceLocation advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_" + path);
                                                        // Looks up the advancement
                                                        // jujutsucraft:skill_<path>, for example skill_
                                                        // followed by the entity type path.
                                                        var adv = server.m_129889_().m_136041_(advId);
                                                        // Only when that lookup fails is an alternate id
                                                        // tried.
                                                        if (adv == null) {
                                                            // special-case: some entity names map to different advancement ids (e.g. divine_dog_* -> skill_divine_dogs)
                                                            if (path != null && path.startsWith("divine_dog")) {
                                                                // Any path starting with divine_dog falls back to
                                                                // the shared skill_divine_dogs advancement.
                                                                advId = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_divine_dogs");
                                                                adv = server.m_129889_().m_136041_(advId);
                                                            }
                                                        }
                                                        // Types with neither advancement are never
                                                        // suggested.
                                                        if (adv == null) continue; // no such advancement
                                                        // Suggests the type only when the sender's progress
                                                        // on the advancement reports done.
                                                        if (!sp.m_8960_().m_135996_(adv).m_8193_()) continue; // not earned

                                                        // Recorded only after the namespace, name list,
                                                        // owner and advancement checks have all passed.
                                                        found.add(path);
                                                    } catch (Throwable ignored) {}
                                                }

                                                // Suggestions are added after the scan, in HashSet
                                                // iteration order.
                                                for (String s : found) builder.suggest(s);
                                            } catch (Throwable ignored) {}
                                            // Always reached, even after a swallowed failure, so
                                            // completion never errors out.
                                            return builder.buildFuture();
                                        })
                                        .executes(SkillCommands::ctMegumi))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82127_("rct_healed")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0))
                                                .executes(StatCommands::setRCTHealed)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setRCTHealed))))
                                .then(Commands.m_82127_("talent")
                                        .requires(source -> source.m_6761_(2))
                                        .then(SkillCommands.buildSetTalentNode(SkillCommands.TalentKind.BARRIER, "barrier"))
                                        .then(SkillCommands.buildSetTalentNode(SkillCommands.TalentKind.RCT, "rct"))
                                        .then(SkillCommands.buildSetTalentNode(SkillCommands.TalentKind.RCT_OUTPUT, "rct_output"))
                                        .then(SkillCommands.buildSetTalentNode(SkillCommands.TalentKind.PRODIGY, "prodigy"))
                                        .then(SkillCommands.buildSetIntTalentStatNode("ce_pool"))
                                        .then(SkillCommands.buildSetDoubleTalentStatNode("ce_efficiency"))
                                        .then(SkillCommands.buildSetDoubleTalentStatNode("bf_rate")))
                                .then(Commands.m_82127_("fame")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0))
                                                .executes(StatCommands::setFame)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setFame))))
                                .then(Commands.m_82127_("ct_used")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0))
                                                .executes(StatCommands::setTechniqueUsed)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setTechniqueUsed))))
                                .then(Commands.m_82127_("de_used")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(StatCommands::setDomainUsed)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setDomainUsed))))
                    .then(Commands.m_82127_("remaining_revives")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 3))
                            .executes(StatCommands::setRemainingRevives)
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(StatCommands::setRemainingRevives))))
                                .then(Commands.m_82127_("simple_domain_used")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(StatCommands::setSimpleDomainUsed)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setSimpleDomainUsed))))
                                .then(Commands.m_82127_("bf_landed")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(StatCommands::setBfLanded)
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(StatCommands::setBfLanded))))
                                .then(Commands.m_82127_("ce_color")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82129_("color", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // These are hints only: a word argument still parses
                                            // any other single word, so unlisted colours reach
                                            // setCurseEnergyColor.
                                            builder.suggest("none");
                                            builder.suggest("blue");
                                            builder.suggest("orange");
                                            builder.suggest("red");
                                            builder.suggest("green");
                                            builder.suggest("purple");
                                            return builder.buildFuture();
                                        })
                                        .executes(MiscCommands::setCurseEnergyColor)
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MiscCommands::setCurseEnergyColor))))
                                .then(Commands.m_82127_("attack_target")
                                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Here player is a plain word, not an entity selector,
                                            // so the suggestions are just text. This leaf has no
                                            // executes at the literal, so the name is required.
                                            CommandSourceStack source = context.getSource();
                                            var server = source.m_81377_();
                                            // Offers every name the server's list returns. Names
                                            // outside the list still parse, because the argument
                                            // is a word.
                                            for (String playerName : server.m_7641_()) {
                                                builder.suggest(playerName);
                                            }
                                            // Completes immediately, since the names are gathered
                                            // synchronously above.
                                            return builder.buildFuture();
                                        })
                                .executes(StatCommands::toggleAttackTarget)))
                        .then(Commands.m_82127_("curtain_radius")
                            .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0))
                                .executes(MiscCommands::setCurtainRadius)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(MiscCommands::setCurtainRadius))))
                        .then(Commands.m_82127_("default_gamerule")
                        .requires(source -> source.m_6761_(2))
                        .executes(MiscCommands::setDefaultGamerule)))
        );
    }
}
