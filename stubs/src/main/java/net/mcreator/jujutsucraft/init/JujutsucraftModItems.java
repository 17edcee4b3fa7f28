// Stand-in for the host mod's item registry: the items the mod names, as plain items.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.item.ItemMasterReverseCursedTechniqueItem;
import net.mcreator.jujutsucraft.item.NyoiStaffItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each item here is a bare Item with default properties, while the host gives them their own
 * classes. So the helmets and the chestplate are not armour and cannot be worn, and the five items
 * registered in the static block have no public fields. Code can reach those five only by id.
 */
public class JujutsucraftModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "jujutsucraft");

    public static final RegistryObject<Item> COPIED_CURSED_TECHNIQUE = item("copied_cursed_technique");
    public static final RegistryObject<Item> GAVEL = item("gavel");
    public static final RegistryObject<Item> GAVEL_BIG = item("gavel_big");
    public static final RegistryObject<Item> GAVEL_LONG = item("gavel_long");
    public static final RegistryObject<Item> HANAMI_EYE_HELMET = item("hanami_eye_helmet");
    public static final RegistryObject<Item> HITEN = item("hiten");
    public static final RegistryObject<Item> HUMAN_STOCK = item("human_stock");
    public static final RegistryObject<Item> ITEM_BULLET = item("item_bullet");
    public static final RegistryObject<Item> ITEM_DOLL = item("item_doll");
    public static final RegistryObject<Item> ITEM_MASTER_REVERSE_CURSED_TECHNIQUE = REGISTRY.register("item_master_reverse_cursed_technique",
            ItemMasterReverseCursedTechniqueItem::new);
    public static final RegistryObject<Item> MAHITO_HAND_1 = item("mahito_hand_1");
    public static final RegistryObject<Item> MAHITO_HAND_2 = item("mahito_hand_2");
    public static final RegistryObject<Item> MAHORAGA_BODY_HELMET = item("mahoraga_body_helmet");
    public static final RegistryObject<Item> MAHORAGA_WHEEL_HELMET = item("mahoraga_wheel_helmet");
    public static final RegistryObject<Item> NAIL = item("nail");
    public static final RegistryObject<Item> NYOI_STAFF = REGISTRY.register("nyoi_staff", NyoiStaffItem::new);
    public static final RegistryObject<Item> RECOMMENDATION_2 = item("recommendation_2");
    public static final RegistryObject<Item> SUKUNA_BODY_CHESTPLATE = item("sukuna_body_chestplate");
    public static final RegistryObject<Item> SUKUNA_FINGER = item("sukuna_finger");

    static {
        // Items the mod looks up only by id (loot drops, eaten items).
        item("death_painting");
        item("item_master_six_eyes");
        item("black_rope");
        item("playful_cloud");
        item("itadori_arm");
    }

    private static RegistryObject<Item> item(String name) {
        return REGISTRY.register(name, () -> new Item(new Item.Properties()));
    }
}
