/*
 * Backs a menu with no slots, storing the opening player, that player's level and an optional
 * block position split into x, y and z. It never closes by itself, and shift-clicking moves
 * nothing.
 */
package com.dordalin.world.inventory;

import com.dordalin.system.init.DordaLinModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Slotless container menu for the Team Changer.
 *
 * <p>The optional extra data carries a block position; it falls back to
 * {@link BlockPos#f_121853_} when absent or unreadable.</p>
 */
public class TeamChangerMenu extends AbstractContainerMenu {

    public final Level world;
    public final int x;
    public final int y;
    public final int z;
    public final Player entity;

    public TeamChangerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        super((MenuType<?>) DordaLinModMenus.TEAM_CHANGER_MENU.get(), id);
        this.world = inventory.f_35978_.m_9236_();
        this.entity = inventory.f_35978_;

        // The default means x, y and z are always set, whether data is null or reading the
        // position throws.
        BlockPos pos = BlockPos.f_121853_;
        try {
            if (data != null)
                pos = data.m_130135_();
        } catch (Throwable ignored) {
            pos = BlockPos.f_121853_;
        }

        this.x = pos.m_123341_();
        this.y = pos.m_123342_();
        this.z = pos.m_123343_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always stays valid, with no distance or block check.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returning the empty stack makes shift-clicking do nothing, which fits a menu with no
        // slots.
        return ItemStack.f_41583_;
    }
}
