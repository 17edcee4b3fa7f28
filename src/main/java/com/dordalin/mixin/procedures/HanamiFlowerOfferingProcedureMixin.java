/*
 * Recolors the flower offering's particles and widens which blocks it accepts, through three
 * redirects into execute that share no state. One swaps the orange curse-power particle for one
 * matching the player's cursed-energy color. Another rewrites the first block-state lookup so that
 * listed blocks read as the default state of f_50440_ or f_50050_. The last widens every tag test
 * so that minecraft:replaceable_plants and minecraft:leaves queries accept more blocks. Each
 * redirect uses require = 0, so Mixin skips any whose target is absent instead of failing at load.
 * The lookup and tag handlers catch Throwable at each step and fall back to a plain answer.
 */
package com.dordalin.mixin.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.HanamiFlowerOfferingProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin for HanamiFlowerOfferingProcedure.
 * 
 * CHANGES:
 * 1. Extends the block tags the procedure accepts.
 * 2. Applies ReturnEnergyColorProcedure logic to particle colors.
 */
@Mixin(value = HanamiFlowerOfferingProcedure.class, priority = 1000)
public class HanamiFlowerOfferingProcedureMixin {

    // --- 1. Particle Logic ---

    @Redirect(remap = false, method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"), require = 0)
    private static RegistryObject<?> jja$redirectFlowerOfferingCursedEnergyParticle(LevelAccessor lvl, double x, double y, double z, Entity entity) {
        // Null or non-player entities keep the orange registry object, so the procedure acts as if
        // unmodified for them. The parameters are execute's own arguments, captured after the
        // field read, which supplies none itself.
        if (entity == null) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (!(entity instanceof Player)) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        // The color code is matched by exact double equality, and 1.0 through 5.0 pick blue,
        // orange, red, green and purple in turn. Example: a result of 3.0 returns the red object.
        double cursedEnergyColor = ReturnEnergyColorProcedure.execute(entity);
        if (cursedEnergyColor == 1.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        if (cursedEnergyColor == 2.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (cursedEnergyColor == 3.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        if (cursedEnergyColor == 4.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        if (cursedEnergyColor == 5.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        // Any code outside 1.0 to 5.0, such as 0.0 or 2.5, passes every test and falls back to
        // orange, the particle execute would have used.
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
    }

    // --- 2. Expanded Block Logic ---
    
    // Cache tags for performance
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> TAG_REPLACEABLE_PLANTS = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "replaceable_plants"));
    /**
     * These tag keys for minecraft:replaceable_plants, flowers, crops, vines and leaves are built
     * once at class load. They are only compared with equals against the tag execute passes and
     * used to test states. Because TagKey compares by registry and id, a separately built key with
     * the same id still matches.
     */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> TAG_FLOWERS = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "flowers"));
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> TAG_CROPS = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "crops"));
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> TAG_VINES = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "vines"));
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> TAG_LEAVES = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "leaves"));

    /**
     * Only the first (ordinal 0) block-state lookup in execute is rewritten; later lookups reach
     * the level unchanged. Whatever this returns stands in for the real state in everything
     * execute does with that result.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", ordinal = 0), require = 0)
    private static net.minecraft.world.level.block.state.BlockState jja$hanamiTreatGrassLikeAsGrass(net.minecraft.world.level.LevelAccessor world, net.minecraft.core.BlockPos pos) {
        // A null world or position, or a lookup that throws, yields the default state of f_50016_
        // instead of passing an error into execute.
        if (world == null) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        if (pos == null) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();

        net.minecraft.world.level.block.state.BlockState dirtState;
        try {
            dirtState = world.m_8055_(pos);
        } catch (Throwable t) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        
        // Report these blocks as grass
        try {
            // The three blocks tested here are reported as the default state of f_50440_, so the
            // real state's properties are dropped. An exception in these tests is swallowed, and
            // the longer list below is still tried.
            if (dirtState.m_60713_(net.minecraft.world.level.block.Blocks.f_50599_)
                    || dirtState.m_60713_(net.minecraft.world.level.block.Blocks.f_50195_)
                    || dirtState.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_)) {
                return net.minecraft.world.level.block.Blocks.f_50440_.m_49966_();
            }
        } catch (Throwable ignored) {
        }
        
        // Any block in this list is reported as the default state of f_50050_. That block is also
        // the first one accepted by the minecraft:leaves extension in
        // jja$extendHanamiAbsorbableBlockTags, so a substituted state passes that tag test. An
        // exception here is swallowed and the real state is returned.
        try {
            // Report these blocks as leaves
            if (
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152544_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152543_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50035_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50360_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50111_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50112_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50113_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50114_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50115_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50116_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50117_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50118_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50119_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50121_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50071_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_271329_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_271445_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152540_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50571_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50130_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50128_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50191_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50702_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50703_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50704_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50653_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152538_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152539_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152545_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152546_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_152547_
                                        ) ||
                        dirtState.m_60713_(
                        net.minecraft.world.level.block.Blocks.f_152475_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50186_
                                        ) ||
                        dirtState.m_60713_(
                                net.minecraft.world.level.block.Blocks.f_50133_
                                        )
        ) {
            return net.minecraft.world.level.block.Blocks.f_50050_.m_49966_();
        }
        } catch (Throwable ignored) {
        }
        // A block that matches neither list, or whose tests threw, comes back as the real state
        // read from the level.
        return dirtState;
    }



    /**
     * With no ordinal, this redirect replaces every BlockState tag test in execute. The result is
     * the real answer widened for two tags, so it can turn false into true but never true into
     * false. The one exception is null input, which always answers false.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/tags/TagKey;)Z"), require = 0)
    private static boolean jja$extendHanamiAbsorbableBlockTags(
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag
    ) {
        boolean vanilla = false;
        if (state == null || tag == null) return false;

        // If the state's own tag test throws, the result counts as false, and the extensions below
        // still get their chance.
        try { vanilla = state.m_204336_(tag); } catch (Throwable ignored) {}

        if (vanilla) return true;

        // Treat these tags as "absorbable"
        net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> t = tag;
        // A request for minecraft:replaceable_plants also accepts states in minecraft:flowers,
        // minecraft:crops or minecraft:vines. Example: a state tagged only as flowers fails the
        // real test, then passes here, and the call returns true.
        if (TAG_REPLACEABLE_PLANTS.equals(t)) {
            try {
                return state.m_204336_(TAG_FLOWERS)
                        || state.m_204336_(TAG_CROPS)
                        || state.m_204336_(TAG_VINES);
            } catch (Throwable ignored) {
                // An exception during the extended test answers false rather than escaping into
                // execute.
                return false;
            }
        }

        // A request for minecraft:leaves also accepts the ten listed blocks. They are matched by
        // block, not by tag membership.
        if (TAG_LEAVES.equals(t)) {
            try {
                return state.m_60713_(net.minecraft.world.level.block.Blocks.f_50050_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50051_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50052_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50053_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50054_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50055_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_220838_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_271115_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152470_)
                        || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152471_);
            } catch (Throwable ignored) {
                return false;
            }
        }

        // Any other tag keeps the real answer, which is false by this point.
        return false;
    }
}
