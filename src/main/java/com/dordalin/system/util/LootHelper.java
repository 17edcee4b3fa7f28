package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loot drop utilities for technique mixins.
 */
public final class LootHelper {

    private LootHelper() {}

    /**
     * Rolls for a drop given a percent chance [0..100].
     */
    public static boolean rollChance(Level level, int chance) {
        // Values outside 0..100 are clamped here, so the roll below only runs for chances 1..99.
        if (chance <= 0) {
            return false;
        }
        if (chance >= 100) {
            return true;
        }
        return level.m_213780_().m_188503_(100) < chance;
    }

    /**
     * Spawns an ItemEntity drop at the entity's position.
     *
     * @param entity   The entity to drop the item at.
     * @param itemNamespace The item's registry namespace.
     * @param itemPath The item's registry path.
     * @param count    Number of items to drop (split into stacks if > maxStackSize).
     */
    public static void spawnDrop(Entity entity, String itemNamespace, String itemPath, int count) {
        // A null entity or a non-positive count spawns nothing and logs nothing.
        if (entity == null || count <= 0) {
            return;
        }
        Level level = entity.m_9236_();

        try {
            // Validate the item exists in the registry before spawning.
            Item item = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.fromNamespaceAndPath(itemNamespace, itemPath));
            // An unknown registry id logs a warning and drops nothing.
            if (item == null || !ForgeRegistries.ITEMS.containsKey(
                    ResourceLocation.fromNamespaceAndPath(itemNamespace, itemPath))) {
                DordaLinConstants.LOGGER.warn(
                        "[DordaLin] Failed to spawn drop: Item {} not found", itemPath);
                return;
            }

            int remaining = count;
            // Splits count into stacks no larger than the item's limit, all spawned at the
            // entity's position; e.g. count 130 with a limit of 64 spawns 64, 64 and 2.
            while (remaining > 0) {
                // A new stack on each pass, so every spawned entity holds its own instance.
                ItemStack stack = new ItemStack(item);
                int stackMax = stack.m_41741_();
                int toSpawn = Math.min(remaining, stackMax);
                stack.m_41764_(toSpawn);

                ItemEntity drop = new ItemEntity(level,
                        entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        stack);
                level.m_7967_(drop);
                remaining -= toSpawn;
            }
        } catch (Throwable t) {
            // Any failure is swallowed; the full stack trace is logged only when debug logging is
            // enabled.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("[DordaLin] Error spawning drop: " + itemPath, t);
            } else {
                DordaLinConstants.LOGGER.warn("[DordaLin] Error spawning drop {}: {}",
                        itemPath, t.getClass().getSimpleName());
            }
        }
    }

    /**
     * Overload for single-item drops.
     */
    public static void spawnDrop(Entity entity, String itemNamespace, String itemPath) {
        spawnDrop(entity, itemNamespace, itemPath, 1);
    }
}
