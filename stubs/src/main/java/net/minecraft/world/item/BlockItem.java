// Stand-in for Minecraft's BlockItem: the item form of a block.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    /** A block item is named after its block: "block.<namespace>.<path>". */
    @Override
    String descriptionId() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id == null ? super.descriptionId() : "block." + id.m_135827_() + "." + id.m_135815_();
    }
}
