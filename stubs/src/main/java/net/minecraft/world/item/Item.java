// Stand-in for Minecraft's Item: a kind of item with its stack size and rarity, and the use hooks items override.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;
    private final Set<ResourceLocation> tags = new HashSet<>();

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** use: right click in the air; a plain item does nothing with the held stack. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** useOn: right click on a block; a plain item does nothing. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Puts the item in an item tag. The game fills tags from data packs; in the stand-in whoever
     * makes an item (the host's registries, a test) names the tags it belongs to.
     */
    public Item addTag(TagKey<Item> tag) {
        tags.add(tag.f_203868_());
        return this;
    }

    boolean isInTag(TagKey<Item> tag) {
        return tag != null && tags.contains(tag.f_203868_());
    }

    int maxStackSize() {
        return maxStackSize;
    }

    /** The translation key of the item's name: "item.<namespace>.<path>" of its registered id. */
    String descriptionId() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** Item.Properties: the settings an item is built with. */
    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
