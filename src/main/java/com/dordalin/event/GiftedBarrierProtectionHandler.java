package com.dordalin.event;

import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.system.util.GiftedHelpers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shields fully physically gifted entities from in-wall damage inside barrier blocks
 * and stops them from breaking barrier or curtain blocks.
 */
@SuppressWarnings({"null", "deprecation"})
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GiftedBarrierProtectionHandler {

    // Barrier blocks are recognised by the jujutsucraft barrier tag. The curtain block is checked
    // separately wherever this tag is used.
    private static final TagKey<Block> BARRIER_BLOCK_TAG = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier"));

    private GiftedBarrierProtectionHandler() {}

    // ── Event handlers ────────────────────────────────────────────────────────────

    /** Cancels in-wall-damage for gifted players stuck in barrier blocks. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // With HIGHEST priority, the cancel is set before lower-priority listeners see the event.
        if (event == null || event.isCanceled()) return;

        LivingEntity living = event.getEntity();
        if (living == null) return;

        if (shouldCancelInWallDamage(living, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Same check at the hurt stage. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The same test guards the hurt stage, so protection does not depend on the attack stage
        // having cancelled first.
        if (event == null || event.isCanceled()) return;

        LivingEntity living = event.getEntity();
        if (living == null) return;

        if (shouldCancelInWallDamage(living, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Prevents gifted players from breaking barrier or curtain blocks unless the
     * main-hand item carries the curse power tag.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event == null || event.isCanceled()) return;
        if (event.getPlayer() == null) return;

        LivingEntity living = event.getPlayer();
        // Client-side break events are ignored; the cancel is decided on the server.
        if (living.m_9236_().m_5776_()) return;

        // Only relevant for gifted players (full physical)
        if (!GiftedHelpers.isFullPhysicalGifted(living)) return;

        // A main-hand item with the curse power tag allows breaking
        if (GiftedHelpers.hasCursePowerTag(living.m_21205_())) return;

        BlockState state = event.getState();
        if (state == null) return;

        // This is the same block set as isProtectedBarrier: the curtain block or anything with the
        // barrier tag.
        if (state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get()) || state.m_204336_(BARRIER_BLOCK_TAG)) {
            event.setCanceled(true);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────────

    private static boolean shouldCancelInWallDamage(LivingEntity living, DamageSource source) {
        // The cheapest checks come first, so the block scan runs only for gifted entities taking
        // in-wall damage.
        if (!GiftedHelpers.isFullPhysicalGifted(living)) return false;
        if (!isInWallDamage(source)) return false;
        return isInsideBarrierBlock(living);
    }

    /** Checks whether the damage source is in-wall damage by damage type, then by message id. */
    private static boolean isInWallDamage(DamageSource source) {
        if (source == null) return false;
        try {
            // If the type check throws, control falls through to the message-id check, which
            // accepts both spellings.
            if (source.m_276093_(DamageTypes.f_268612_)) return true;
        } catch (Throwable ignored) {}
        try {
            String msgId = source.m_19385_();
            return "inWall".equals(msgId) || "in_wall".equals(msgId);
        } catch (Throwable ignored) {}
        return false;
    }

    /** Scans the living entity's bounding box AND eye position for barrier blocks. */
    private static boolean isInsideBarrierBlock(LivingEntity living) {
        if (living == null) return false;
        Level level = living.m_9236_();
        if (level == null) return false;

        // Every block between the integer bounds of the slightly adjusted box is tested, bounds
        // included, so an entity straddling several blocks is checked against each of them.
        AABB box = living.m_20191_().m_82406_(0.0001);
        int minX = Mth.m_14107_(box.f_82288_), minY = Mth.m_14107_(box.f_82289_), minZ = Mth.m_14107_(box.f_82290_);
        int maxX = Mth.m_14107_(box.f_82291_), maxY = Mth.m_14107_(box.f_82292_), maxZ = Mth.m_14107_(box.f_82293_);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.m_122178_(x, y, z);
                    if (isProtectedBarrier(level.m_8055_(pos))) return true;
                }
            }
        }

        // Fallback: check eye position directly
        BlockPos eyePos = BlockPos.m_274561_(living.m_20185_(), living.m_20188_(), living.m_20189_());
        // The eye block is tested on its own after the box scan finds nothing.
        return isProtectedBarrier(level.m_8055_(eyePos));
    }

    private static boolean isProtectedBarrier(BlockState state) {
        if (state == null) return false;
        return state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())
                || state.m_204336_(BARRIER_BLOCK_TAG);
    }
}
