// Stand-in for Minecraft's ServerPlayerGameMode: the player's current game mode, and the block breaks and item uses
// it carries out for the player (with Forge's events).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return gameType; }

    public boolean m_143473_(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        player.m_150110_().f_35937_ = type == GameType.CREATIVE;
        return true;
    }

    /** destroyBlock: Forge's BreakEvent may cancel the break; otherwise the block is destroyed. */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        return level.m_46961_(pos, !player.m_7500_());
    }

    /** useItem: Forge's RightClickItem may cancel the use with its result; otherwise the item's use runs. */
    public InteractionResult m_6261_(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(user, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(level, user, hand);
        user.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }
}
