// Stand-in for the host mod's particle type registry: the particle types the mod names.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "jujutsucraft");

    public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_BLUE = particle("particle_curse_power_blue");
    public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_GREEN = particle("particle_curse_power_green");
    public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_ORANGE = particle("particle_curse_power_orange");
    public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_PURPLE = particle("particle_curse_power_purple");
    public static final RegistryObject<SimpleParticleType> PARTICLE_CURSE_POWER_RED = particle("particle_curse_power_red");
    public static final RegistryObject<SimpleParticleType> PARTICLE_HOLLOW_WICKER_BASKET = particle("particle_hollow_wicker_basket");
    public static final RegistryObject<SimpleParticleType> PARTICLE_SLASH = particle("particle_slash");
    public static final RegistryObject<SimpleParticleType> PARTICLE_THUNDER_PURPLE = particle("particle_thunder_purple");

    private static RegistryObject<SimpleParticleType> particle(String name) {
        return REGISTRY.register(name, () -> new SimpleParticleType(false));
    }
}
