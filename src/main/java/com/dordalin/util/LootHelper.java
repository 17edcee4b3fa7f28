/*
 * Rolls percentage chances and spawns item drops at an entity's position, looking the item up in
 * the Forge item registry by namespace and path. Large counts are split into stacks no bigger than
 * the item's limit, each spawned as its own item entity. Failures are logged rather than thrown,
 * with detail set by the debug logging config.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootHelper {

	private LootHelper() {
	}

	public static boolean rollChance(Level level, int percentChance) {
		// Chances of 0 or less never succeed and 100 or more always do, with no random draw;
		// otherwise a draw from 0 to 99 must be below the chance, so 25 wins on draws 0 to 24.
		if (percentChance <= 0)
			return false;
		if (percentChance >= 100)
			return true;
		return level.m_213780_().m_188503_(100) < percentChance;
	}

	public static void spawnDrop(Entity entity, String modid, String itemId, int count) {
		if (entity == null || count <= 0)
			return;

		Level level = entity.m_9236_();
		try {
			Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(modid, itemId));

			// Both a null result and an absent key are checked, so an id missing from the registry
			// is logged and nothing spawns.
			if (item == null || !ForgeRegistries.ITEMS.containsKey(ResourceLocation.fromNamespaceAndPath(modid, itemId))) {
				DordaLinConstants.LOGGER.warn("[DordaLin] Failed to spawn drop: Item {} not found", itemId);
				return;
			}

			int remaining = count;
			// Example: count 100 with a stack limit of 64 spawns one stack of 64, then one of 36.
			while (remaining > 0) {
				ItemStack stack = new ItemStack(item);
				int maxStack = stack.m_41741_();
				int amount = Math.min(remaining, maxStack);

				stack.m_41764_(amount);

				ItemEntity drop = new ItemEntity(
						level,
						entity.m_20185_(),
						entity.m_20186_(),
						entity.m_20189_(),
						stack
				);
				level.m_7967_(drop);

				remaining -= amount;
			}
		} catch (Throwable t) {
			// With debug logging the whole throwable goes to the debug log; otherwise only its
			// class name is logged as a warning.
			boolean debugMode = DordaLinConfigs.ENABLE_DEBUG_LOGGING.get();
			if (debugMode) {
				DordaLinConstants.LOGGER.debug("[DordaLin] Error spawning drop: " + itemId, t);
			} else {
				DordaLinConstants.LOGGER.warn("[DordaLin] Error spawning drop {}: {}", itemId, t.getClass().getSimpleName());
			}
		}
	}

	public static void spawnDrop(Entity entity, String modid, String itemId) {
		spawnDrop(entity, modid, itemId, 1);
	}
}
