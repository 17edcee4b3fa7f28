// Stand-in for Minecraft's UseOnContext: an item used on a block (only the player is read).
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
    }

    /** getPlayer */
    public Player m_43723_() {
        return player;
    }
}
