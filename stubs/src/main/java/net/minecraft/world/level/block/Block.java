// Stand-in for Minecraft's Block: a kind of block with its default state and its block tags.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;
    private final Set<ResourceLocation> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /**
     * Puts the block in a block tag. The game fills tags from data packs; in the stand-in whoever
     * makes a block (the host's registries, a test) names the tags it belongs to.
     */
    public Block addTag(TagKey<Block> tag) {
        tags.add(tag.f_203868_());
        return this;
    }

    /** Whether the block is in the tag (compared by the tag's id). */
    public boolean isInTag(TagKey<Block> tag) {
        return tag != null && tags.contains(tag.f_203868_());
    }
}
