/*
 * Counts and removes human stock items across every slot of a player's inventory. countHumanStock
 * sums stack sizes. consumeUpTo takes items from slots in slot order until the request is met.
 * Both use isHumanStock to skip empty stacks and other items.
 */
package com.dordalin.entity.mahito;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HumanStockService {
	private HumanStockService() {
	}

	public static int countHumanStock(Player player) {
		if (player == null) return 0;
		int total = 0;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (!isHumanStock(stack)) continue;
			total += stack.m_41613_();
		}
		return total;
	}

	public static int consumeUpTo(Player player, int amount) {
		if (player == null || amount <= 0) return 0;
		try {
			// Creative players report the full amount as consumed without touching the inventory.
			// If this check throws, consumption goes ahead normally.
			if (player.m_7500_()) return amount;
		} catch (Throwable ignored) {
		}

		int remaining = amount;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (!isHumanStock(stack)) continue;
			int take = Math.min(remaining, stack.m_41613_());
			if (take <= 0) continue;
			stack.m_41774_(take);
			remaining -= take;
			if (stack.m_41619_()) {
				player.m_150109_().m_6836_(i, ItemStack.f_41583_);
			}
			if (remaining <= 0) break;
		}
		// The inventory is marked changed only when something was taken. Asking for 5 with 3 in
		// stock removes all 3 and returns 3, so callers must check the result.
		if (remaining != amount) {
			player.m_150109_().m_6596_();
		}
		return amount - remaining;
	}

	private static boolean isHumanStock(ItemStack stack) {
		return stack != null && !stack.m_41619_() && stack.m_41720_() == JujutsucraftModItems.HUMAN_STOCK.get();
	}
}
