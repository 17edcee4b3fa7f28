package com.dordalin.mixin.entity.technique;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.HanamiFlowerOfferingProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * require = 0 on these redirects means a changed target skips the extension without failing the
 * load.
 */
@Mixin(value = HanamiFlowerOfferingProcedure.class, priority = 1000)
public class HanamiFlowerOfferingProcedureMixin {

    /**
     * Substitutes the first block-state lookup so that additional blocks are
     * treated like surfaces Hanami already handles, keeping the algorithm unchanged.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/LevelAccessor;m_8055_(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                    ordinal = 0
            ),
            require = 0
    )
    private static BlockState jja$hanamiTreatGrassLikeAsGrass(LevelAccessor world, BlockPos pos) {
        // Null inputs and lookup failures yield a default block state rather than an exception, so
        // the first lookup can never throw.
        if (world == null || pos == null) return Blocks.f_50016_.m_49966_();
        BlockState st;
        try {
            st = world.m_8055_(pos);
        } catch (Throwable t) {
            return Blocks.f_50016_.m_49966_();
        }

        // Report these blocks as Grass Block
        try {
            // Only the first getBlockState call (ordinal 0) is redirected; later lookups in
            // execute see the real state.
            if (st.m_60713_(Blocks.f_50599_) || st.m_60713_(Blocks.f_50195_) || st.m_60713_(Blocks.f_152481_)) {
                return Blocks.f_50440_.m_49966_(); // Grass Block
            }
        } catch (Throwable ignored) { }

        // This group is checked after the Grass Block group, so a block listed in both would be
        // reported as Grass Block.
        try {
            // Report these blocks as f_50050_
            if (st.m_60713_(Blocks.f_152544_) || st.m_60713_(Blocks.f_152543_) ||
                    st.m_60713_(Blocks.f_50035_) || st.m_60713_(Blocks.f_50360_) ||
                    st.m_60713_(Blocks.f_50111_) || st.m_60713_(Blocks.f_50112_) ||
                    st.m_60713_(Blocks.f_50113_) || st.m_60713_(Blocks.f_50114_) ||
                    st.m_60713_(Blocks.f_50115_) || st.m_60713_(Blocks.f_50116_) ||
                    st.m_60713_(Blocks.f_50117_) || st.m_60713_(Blocks.f_50118_) ||
                    st.m_60713_(Blocks.f_50119_) || st.m_60713_(Blocks.f_50121_) ||
                    st.m_60713_(Blocks.f_50071_) || st.m_60713_(Blocks.f_271329_) ||
                    st.m_60713_(Blocks.f_271445_) || st.m_60713_(Blocks.f_152540_) ||
                    st.m_60713_(Blocks.f_50571_) || st.m_60713_(Blocks.f_50130_) ||
                    st.m_60713_(Blocks.f_50128_) ||
                    st.m_60713_(Blocks.f_50191_) ||
                    st.m_60713_(Blocks.f_50702_) || st.m_60713_(Blocks.f_50703_) || st.m_60713_(Blocks.f_50704_) ||
                    st.m_60713_(Blocks.f_50653_) || st.m_60713_(Blocks.f_152538_) || st.m_60713_(Blocks.f_152539_) ||
                    st.m_60713_(Blocks.f_152545_) || st.m_60713_(Blocks.f_152546_) || st.m_60713_(Blocks.f_152547_) ||
                    st.m_60713_(Blocks.f_152475_) ||
                    st.m_60713_(Blocks.f_50186_) || st.m_60713_(Blocks.f_50133_)) {

                // f_50050_ is also the first block the TAG_LEAVES fallback below accepts.
                return Blocks.f_50050_.m_49966_();
            }
        } catch (Throwable ignored) { }

        // Blocks in neither list pass through unchanged.
        return st;
    }

    /**
     * Dynamically choose the cursed-energy particle color based on the player's technique color,
     * while keeping the vanilla algorithms and logic unchanged.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"
            ),
            remap = false,
            require = 0
    )
    private static RegistryObject<?> jja$redirectFlowerOfferingCursedEnergyParticle(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // If no entity, fallback to vanilla orange
        if (entity == null) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        }

        // Only apply custom logic for players, so non-player behavior stays vanilla
        if (!(entity instanceof Player)) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        }

        double techCol = ReturnEnergyColorProcedure.execute(entity);
        // Color values are compared exactly: 2.0 and any value outside 1–5, including fractions,
        // give orange.
        if (techCol == 1.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        } else if (techCol == 2.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        } else if (techCol == 3.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        } else if (techCol == 4.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        } else if (techCol == 5.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        }

        // Default fallback if technique color is not one of the known values
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
    }

    /**
     * These tag keys are built once and compared with equals(), so they match the tags execute
     * passes in without relying on identity.
     */
    private static final TagKey<Block> TAG_REPLACEABLE_PLANTS = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "replaceable_plants"));
    private static final TagKey<Block> TAG_FLOWERS = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "flowers"));
    private static final TagKey<Block> TAG_CROPS = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "crops"));
    private static final TagKey<Block> TAG_VINES = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "vines"));
    private static final TagKey<Block> TAG_LEAVES = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "leaves"));

    /**
     * Extend "material absorption" to work with more content:
     * - Keep original tag checks intact.
     * - Add support for other flower/plant-related blocks under the same tag semantics
     *   by delegating to vanilla blockstate tags (using is()).
     * - Add extra leaves coverage without removing the vanilla tag check.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;m_204336_(Lnet/minecraft/tags/TagKey;)Z"
            ),
            require = 0
    )
    private static boolean jja$extendHanamiAbsorbableBlockTags(BlockState st, TagKey<Block> tag) {
        // This redirect replaces every BlockState.is(TagKey) call in execute. A null state or tag
        // counts as no match.
        if (st == null || tag == null) return false;

        // Keep original semantics first
        boolean ok = false;
        try {
            ok = st.m_204336_(tag);
        } catch (Throwable ignored) { }

        // A state that passes the requested tag is never rejected by the extensions below.
        if (ok) return true;

        // Expand: "replaceable_plants" also accepts flowers, crops and vines,
        // only extending tag-based checks.
        if (TAG_REPLACEABLE_PLANTS.equals(tag)) {
            // replaceable_plants also accepts flowers, crops and vines; an exception counts as no
            // match.
            try {
                // Add flowers and common plant families into the same "plant flags" context.
                if (st.m_204336_(TAG_FLOWERS)) return true;
                if (st.m_204336_(TAG_CROPS)) return true;
                if (st.m_204336_(TAG_VINES)) return true;
            } catch (Throwable ignored) { }
            // replaceable_plants stops here, so it never falls through to the leaves fallback.
            return false;
        }

        // Expand: "leaves" coverage without removing vanilla minecraft:leaves behavior.
        if (TAG_LEAVES.equals(tag)) {
            // This list runs only after minecraft:leaves has already failed for this state.
            try {
                // Explicit leaf blocks as a fallback to the tag check.
                if (st.m_60713_(Blocks.f_50050_)) return true;  // oak_leaves
                if (st.m_60713_(Blocks.f_50051_)) return true; // spruce_leaves
                if (st.m_60713_(Blocks.f_50052_)) return true; // birch_leaves
                if (st.m_60713_(Blocks.f_50053_)) return true; // jungle_leaves
                if (st.m_60713_(Blocks.f_50054_)) return true; // acacia_leaves
                if (st.m_60713_(Blocks.f_50055_)) return true; // dark_oak_leaves
                if (st.m_60713_(Blocks.f_220838_)) return true; // mangrove_leaves
                if (st.m_60713_(Blocks.f_271115_)) return true; // cherry_leaves
                if (st.m_60713_(Blocks.f_152470_)) return true; // azalea_leaves
                if (st.m_60713_(Blocks.f_152471_)) return true; // flowering_azalea_leaves
            } catch (Throwable ignored) { }
            return false;
        }

        // Any other tag keeps only the original result, which was false to reach here.
        return false;
    }
}
