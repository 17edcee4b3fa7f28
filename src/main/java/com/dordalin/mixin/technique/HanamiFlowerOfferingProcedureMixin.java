/*
 * Alters three kinds of calls inside the flower-offering procedure's execute. The first
 * getBlockState result is normalized, the read of the PARTICLE_CURSE_POWER_ORANGE field is swapped
 * for a particle picked from ReturnEnergyColorProcedure for players, and every
 * BlockState.is(TagKey) call is widened for two tags. Each redirect catches exceptions and returns
 * a fallback value, so a failure changes the answer rather than aborting execute. Every redirect
 * has require = 0, so the mixin still applies if a target call is not found.
 */
package com.dordalin.mixin.technique;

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
 * HanamiFlowerOfferingProcedureMixin
 *
 * A) 第一次讀取方塊時，把幾種類草皮方塊正規化成草方塊，清單內的植物方塊正規化成樹葉。
 * B) 粒子依玩家的咒力顏色替換。
 * C) 標籤判斷：replaceable_plants 也接受花／作物／藤蔓，leaves 也接受各種樹葉方塊。
 */
@Mixin(value = HanamiFlowerOfferingProcedure.class, priority = 1000)
public class HanamiFlowerOfferingProcedureMixin {
    /**
     * The keys are built once in the block registry and compared with equals against the tag that
     * each intercepted is call passes in.
     */
    private static final TagKey<Block> TAG_REPLACEABLE_PLANTS =
            TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "replaceable_plants"));
    private static final TagKey<Block> TAG_FLOWERS =
            TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "flowers"));
    private static final TagKey<Block> TAG_CROPS =
            TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "crops"));
    private static final TagKey<Block> TAG_VINES =
            TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "vines"));
    private static final TagKey<Block> TAG_LEAVES =
            TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", "leaves"));

    // ============================================================
    // A) 方塊正規化：類草皮 => 草方塊，植物 => 樹葉
    // ============================================================
    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE",
                target = "Lnet/minecraft/world/level/LevelAccessor;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                ordinal = 0),
        require = 0
    )
    private static net.minecraft.world.level.block.state.BlockState jja$hanamiTreatGrassLikeAsGrass(
            LevelAccessor world, BlockPos pos
    ) {
        // A null world or position yields the default state of Blocks.f_50016_ instead of a null
        // pointer inside execute.
        if (world == null || pos == null)
            return Blocks.f_50016_.m_49966_();

        final net.minecraft.world.level.block.state.BlockState st;
        try {
            // ordinal = 0 limits this redirect to the first getBlockState call in execute; any
            // later reads see the world's raw state.
            st = world.m_8055_(pos);
        } catch (Throwable ignored) {
            return Blocks.f_50016_.m_49966_();
        }

        try {
            // The first match wins: this three-block group is tested before the longer list, and
            // any exception here skips straight on to that list.
            if (st.m_60713_(Blocks.f_50599_) || st.m_60713_(Blocks.f_50195_) || st.m_60713_(Blocks.f_152481_)) {
                // ✅ 類草皮方塊 => 當成草方塊
                return Blocks.f_50440_.m_49966_();
            }
        } catch (Throwable ignored) {
        }

        try {
            // An exception in this chain is swallowed, and the unmodified state is returned.
            if (st.m_60713_(Blocks.f_152544_) || st.m_60713_(Blocks.f_152543_)
                    || st.m_60713_(Blocks.f_50035_) || st.m_60713_(Blocks.f_50360_)
                    || st.m_60713_(Blocks.f_50111_) || st.m_60713_(Blocks.f_50112_)
                    || st.m_60713_(Blocks.f_50113_) || st.m_60713_(Blocks.f_50114_)
                    || st.m_60713_(Blocks.f_50115_) || st.m_60713_(Blocks.f_50116_)
                    || st.m_60713_(Blocks.f_50117_) || st.m_60713_(Blocks.f_50118_)
                    || st.m_60713_(Blocks.f_50119_) || st.m_60713_(Blocks.f_50121_)
                    || st.m_60713_(Blocks.f_50071_) || st.m_60713_(Blocks.f_271329_)
                    || st.m_60713_(Blocks.f_271445_) || st.m_60713_(Blocks.f_152540_)
                    || st.m_60713_(Blocks.f_50571_) || st.m_60713_(Blocks.f_50130_)
                    || st.m_60713_(Blocks.f_50128_) || st.m_60713_(Blocks.f_50191_)
                    || st.m_60713_(Blocks.f_50702_) || st.m_60713_(Blocks.f_50703_)
                    || st.m_60713_(Blocks.f_50704_) || st.m_60713_(Blocks.f_50653_)
                    || st.m_60713_(Blocks.f_152538_) || st.m_60713_(Blocks.f_152539_)
                    || st.m_60713_(Blocks.f_152545_) || st.m_60713_(Blocks.f_152546_)
                    || st.m_60713_(Blocks.f_152547_) || st.m_60713_(Blocks.f_152475_)
                    || st.m_60713_(Blocks.f_50186_) || st.m_60713_(Blocks.f_50133_)) {
                // ✅ 清單內的植物方塊 => 當成樹葉
                return Blocks.f_50050_.m_49966_();
            }
        } catch (Throwable ignored) {
        }

        // Blocks in neither group pass through unchanged.
        return st;
    }

    // ============================================================
    // B) 粒子依玩家咒力顏色替換（原本固定為 curse_power_orange）
    // ============================================================
    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"
            ),
            remap = false,
            require = 0
    )
    private static net.minecraftforge.registries.RegistryObject<?> jja$redirectFlowerOfferingCursedEnergyParticle(
            LevelAccessor world, double x, double y, double z, Entity player) {
        // The Entity argument is execute's own parameter and can be any entity. A null or
        // non-player entity keeps the orange particle.
        if (player == null) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        // 只替換玩家的粒子
        if (!(player instanceof Player)) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        // Compared with exact double equality. Example: 3.0 selects red, while values outside 1–5,
        // such as 0 or 6, fall back to orange.
        double color = ReturnEnergyColorProcedure.execute(player); // 1=blue,2=orange,3=red,4=green,5=purple
        if (color == 1.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        if (color == 2.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (color == 3.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        if (color == 4.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        if (color == 5.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
    }

    // ============================================================
    // C) 標籤判斷放寬：
    //    replaceable_plants 也接受 flowers / crops / vines，
    //    leaves 也接受各種樹葉方塊。
    // ============================================================
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/tags/TagKey;)Z"),
            require = 0
    )
    private static boolean jja$extendHanamiAbsorbableBlockTags(
            net.minecraft.world.level.block.state.BlockState st,
            net.minecraft.tags.TagKey<Block> tag
    ) {
        // A null state or tag answers false without any lookup.
        if (st == null || tag == null) return false;

        boolean base = false;
        try {
            // The original tag test runs first. If it throws, base stays false and the widened
            // checks still get a chance.
            base = st.m_204336_(tag);
        } catch (Throwable ignored) {
        }
        if (base) return true;

        // Only replaceable_plants and leaves gain extra matches. Example: a state tagged flowers
        // but not replaceable_plants now answers true when execute asks about replaceable_plants.
        if (TAG_REPLACEABLE_PLANTS.equals(tag)) {
            try {
                return st.m_204336_(TAG_FLOWERS) || st.m_204336_(TAG_CROPS) || st.m_204336_(TAG_VINES);
            } catch (Throwable ignored) {
                return false;
            }
        }
        // The widened leaves test uses an explicit block list checked with m_60713_ instead of
        // further tags.
        if (TAG_LEAVES.equals(tag)) {
            try {
                return st.m_60713_(Blocks.f_50050_)
                        || st.m_60713_(Blocks.f_50051_)
                        || st.m_60713_(Blocks.f_50052_)
                        || st.m_60713_(Blocks.f_50053_)
                        || st.m_60713_(Blocks.f_50054_)
                        || st.m_60713_(Blocks.f_50055_)
                        || st.m_60713_(Blocks.f_220838_)
                        || st.m_60713_(Blocks.f_271115_)
                        || st.m_60713_(Blocks.f_152470_)
                        || st.m_60713_(Blocks.f_152471_);
            } catch (Throwable ignored) {
                return false;
            }
        }
        // Any other tag whose base test failed stays false.
        return false;
    }
}
