// Stand-in for Forge's ForgeMod: the attribute Forge adds that the mod reads.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> ENTITY_REACH;

    static {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("forge", "entity_reach");
        // Forge also marks this attribute syncable; this stub registers it without that flag.
        ForgeRegistries.ATTRIBUTES.register(id, new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));
        ENTITY_REACH = RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
