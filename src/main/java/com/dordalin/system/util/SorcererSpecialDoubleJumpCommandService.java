/*
 * Rewrites a command string that grants the double-jump effect so that its amplifier follows the
 * player's highest completed special-grade advancement. rewriteDoubleJumpGrantCommand is the entry
 * point. It returns the input unchanged for a null or non-matching command, a non-player entity, a
 * player with the sukuna effect, or a player with no completed stage. Otherwise it asks
 * resolveHighestSorcererSpecialStage for the stage and builds a new command from the prefix.
 */
package com.dordalin.system.util;

import com.dordalin.entity.advancement.AdvancementService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rewrites the double-jump grant command so its amplifier follows the player's highest
 * special-grade sorcerer advancement.
 */
public final class SorcererSpecialDoubleJumpCommandService {
    /**
     * Matching is done with startsWith, and the rewrite keeps only this prefix, so whatever
     * followed it in the original command is replaced by the amplifier and " true".
     */
    private static final String DOUBLE_JUMP_COMMAND_PREFIX = "effect give @s jujutsucraft:double_jump_effect infinite ";
    /**
     * Stages 1 through this value are probed; a completed advancement above it is never seen.
     */
    private static final int MAX_SPECIAL_STAGE = 5;

    private SorcererSpecialDoubleJumpCommandService() {
    }

    /**
     * <p>Behavior:
     * - keep the original command when the player has `sukuna_effect`
     * - otherwise rewrite amplifier to the highest valid special stage minus one
     */
    public static String rewriteDoubleJumpGrantCommand(String command, Entity entity) {
        if (command == null) {
            return null;
        }
        if (!command.startsWith(DOUBLE_JUMP_COMMAND_PREFIX)) {
            return command;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return command;
        }

        if (hasSukunaEffect(player)) {
            return command;
        }

        // A result of 0 means none of the five advancements is done, so the original command
        // stands.
        int stage = resolveHighestSorcererSpecialStage(player);
        if (stage <= 0) {
            return command;
        }

        // Example: a highest stage of 3 gives amplifier 2, producing the prefix followed by "2
        // true"; stage 5 gives amplifier 4.
        int amplifier = Math.max(stage - 1, 0);
        return DOUBLE_JUMP_COMMAND_PREFIX + amplifier + " true";
    }

    public static boolean hasSukunaEffect(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return entity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
    }

    public static int resolveHighestSorcererSpecialStage(ServerPlayer player) {
        if (player == null) {
            return 0;
        }

        // Counting down means the first completed id is the highest, so with stages 2 and 4 done
        // this returns 4 and never checks 2.
        for (int stage = MAX_SPECIAL_STAGE; stage >= 1; stage--) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "dordalin",
                    "sorcerer_grade_special_" + stage
            );
            if (AdvancementService.isAdvancementDone(player, id)) {
                return stage;
            }
        }
        return 0;
    }
}
