// Stand-in for Minecraft's ParticleTypes: the vanilla particle types the code names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123765_ = new SimpleParticleType(false);
}
