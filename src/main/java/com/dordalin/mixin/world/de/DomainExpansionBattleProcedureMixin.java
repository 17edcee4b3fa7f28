package com.dordalin.mixin.world.de;

import java.util.Locale;

import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * CONSOLIDATED mixin for DomainExpansionBattleProcedure.
 * - jja$fastSetblock: Fast path for ~ ~ ~ block setting (avoids command parsing)
 */
@Mixin(value = DomainExpansionBattleProcedure.class, remap = false)
public class DomainExpansionBattleProcedureMixin {

    /** Pattern for fast setblock: "setblock ~ ~ ~ {block} {mode}" */
    private static final String SETBLOCK_PREFIX = "setblock ~ ~ ~ ";

    /**
     * Intercept the "setblock ~ ~ ~ block" command execution.
     * If the command matches the pattern, execute a fast path instead.
     * Otherwise, fall back to the original command dispatcher.
     */
    @Redirect(
            method = {"execute"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
            remap = false,
            require = 0
    )
    private static int jja$fastSetblock(Commands commands, CommandSourceStack source, String command) {
        // Null inputs return 0 without dispatching anything.
        if (commands == null || source == null || command == null) {
            return 0;
        }

        String cmd = command;

        // Check if this matches the fast-path pattern: "setblock ~ ~ ~ {block} {mode}"
        if (!cmd.startsWith(SETBLOCK_PREFIX)) {
            // Not a relative setblock - use normal command dispatcher
            return commands.m_230957_(source, cmd);
        }

        // Parse: "setblock ~ ~ ~ minecraft:air replace"
        // Parts: ["setblock", "~", "~", "~", "minecraft:air", "replace"]
        String[] parts = cmd.split(" ");
        // Fewer than five tokens means no block id, so the dispatcher handles it. "setblock ~ ~ ~
        // minecraft:stone" gives 5 parts and the mode defaults to replace.
        if (parts.length < 5) {
            return commands.m_230957_(source, cmd);
        }

        // split(" ") keeps empty tokens, so a double space leaves this empty and falls back.
        String blockToken = parts[4];
        if (blockToken == null || blockToken.isEmpty()) {
            return commands.m_230957_(source, cmd);
        }

        // Reject block states or NBT (contains [ or {)
        if (blockToken.indexOf('[') >= 0 || blockToken.indexOf('{') >= 0) {
            // The fast path always places the default state, so state or NBT syntax must go
            // through the dispatcher.
            return commands.m_230957_(source, cmd);
        }

        // Extract mode (default: replace)
        String mode = parts.length >= 6 ? parts[5].toLowerCase(Locale.ROOT) : "replace";

        // Only fast-path "replace", "keep", and "destroy" modes
        if (!mode.equals("replace") && !mode.equals("keep") && !mode.equals("destroy")) {
            return commands.m_230957_(source, cmd);
        }

        // Resolve block from registry
        ResourceLocation blockId = ResourceLocation.m_135820_(blockToken);
        // An id that cannot be parsed falls back, and the dispatcher reports the error.
        if (blockId == null) {
            return commands.m_230957_(source, cmd);
        }

        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        if (block == null) {
            return commands.m_230957_(source, cmd);
        }

        // Get block position from source
        ServerLevel level = source.m_81372_();
        // The block containing the source position, which is what ~ ~ ~ refers to.
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());

        // Handle keep mode (only set if air)
        if (mode.equals("keep") && !level.m_8055_(pos).m_60795_()) {
            // Returns 1 without touching the block when the position is not air.
            return 1;
        }

        // Handle destroy mode (drop items)
        if (mode.equals("destroy")) {
            // The existing block is broken with drops first; the new block is placed afterwards.
            level.m_46961_(pos, true);
        }

        // Set the block directly (flag 3 = update neighbors + send to clients)
        BlockState state = block.m_49966_();
        level.m_7731_(pos, state, 3);

        // Every fast-path placement returns 1, whatever the previous block was.
        return 1;
    }
}
