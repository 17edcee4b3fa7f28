// Stand-in for Minecraft's DamageTypes: the keys of the vanilla damage types the code names.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** IN_WALL */
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    /** GENERIC */
    static final ResourceKey<DamageType> GENERIC = key("generic");
    /** PLAYER_ATTACK */
    static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }
}
