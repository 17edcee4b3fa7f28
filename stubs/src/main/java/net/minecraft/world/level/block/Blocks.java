// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names (air, and the plants and leaves it tells apart).
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID_MUTABLE = new LinkedHashMap<>();
    /** The vanilla blocks here whose ids the stand-in knows, for its block registry (air first: the default). */
    public static final Map<ResourceLocation, Block> BY_ID = Collections.unmodifiableMap(BY_ID_MUTABLE);

    /** AIR */
    public static final Block f_50016_ = block("air");
    /** GRASS_BLOCK */
    public static final Block f_50440_ = block("grass_block");
    /** OAK_LEAVES */
    public static final Block f_50050_ = block("oak_leaves");
    /** SPRUCE_LEAVES */
    public static final Block f_50051_ = block("spruce_leaves");
    /** BIRCH_LEAVES */
    public static final Block f_50052_ = block("birch_leaves");
    /** JUNGLE_LEAVES */
    public static final Block f_50053_ = block("jungle_leaves");
    /** ACACIA_LEAVES */
    public static final Block f_50054_ = block("acacia_leaves");
    /** DARK_OAK_LEAVES */
    public static final Block f_50055_ = block("dark_oak_leaves");
    /** MANGROVE_LEAVES */
    public static final Block f_220838_ = block("mangrove_leaves");
    /** CHERRY_LEAVES */
    public static final Block f_271115_ = block("cherry_leaves");
    /** AZALEA_LEAVES */
    public static final Block f_152470_ = block("azalea_leaves");
    /** FLOWERING_AZALEA_LEAVES */
    public static final Block f_152471_ = block("flowering_azalea_leaves");
    // Ground blocks the Hanami flower offering reports as grass, and plants it reports as leaves.
    public static final Block f_50599_ = block();
    public static final Block f_50195_ = block();
    public static final Block f_152481_ = block();
    public static final Block f_152544_ = block();
    public static final Block f_152543_ = block();
    public static final Block f_50035_ = block();
    public static final Block f_50360_ = block();
    public static final Block f_50111_ = block();
    public static final Block f_50112_ = block();
    public static final Block f_50113_ = block();
    public static final Block f_50114_ = block();
    public static final Block f_50115_ = block();
    public static final Block f_50116_ = block();
    public static final Block f_50117_ = block();
    public static final Block f_50118_ = block();
    public static final Block f_50119_ = block();
    public static final Block f_50121_ = block();
    public static final Block f_50071_ = block();
    public static final Block f_271329_ = block();
    public static final Block f_271445_ = block();
    public static final Block f_152540_ = block();
    public static final Block f_50571_ = block();
    public static final Block f_50130_ = block();
    public static final Block f_50128_ = block();
    public static final Block f_50191_ = block();
    public static final Block f_50702_ = block();
    public static final Block f_50703_ = block();
    public static final Block f_50704_ = block();
    public static final Block f_50653_ = block();
    public static final Block f_152538_ = block();
    public static final Block f_152539_ = block();
    public static final Block f_152545_ = block();
    public static final Block f_152546_ = block();
    public static final Block f_152547_ = block();
    public static final Block f_152475_ = block();
    public static final Block f_50186_ = block();
    public static final Block f_50133_ = block();

    /**
     * Every block here is built with default properties, so its destroy time is 0; in the game,
     * grass blocks and leaves have a hardness above 0.
     */
    private static Block block() {
        return new Block(BlockBehaviour.Properties.m_284310_());
    }

    /**
     * Only blocks made through this overload get an id and an entry in BY_ID; the blocks made with
     * the bare overload have none, while the game registers every block under its id.
     */
    private static Block block(String path) {
        Block block = block();
        BY_ID_MUTABLE.put(new ResourceLocation("minecraft", path), block);
        return block;
    }
}
