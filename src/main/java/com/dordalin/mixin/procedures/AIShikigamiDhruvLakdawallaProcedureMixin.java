/*
 * Redirects every BlockEntity.getPersistentData() call made inside the Dhruv Lakdawala procedure's
 * execute method. Each redirected call fetches the real tag first. If the block entity is a
 * DomainBlockEntity, it marks the tag as a Dhruv domain. On a server level, it also records an
 * expiry game time and schedules a block tick. It then hands the same tag back, so the original
 * code keeps reading and writing the tag it expected.
 */
package com.dordalin.mixin.procedures;

import net.mcreator.jujutsucraft.block.entity.DomainBlockEntity;
import net.mcreator.jujutsucraft.procedures.AIShikigamiDhruvLakdawallaProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Role: Adjusts active Dhruv Lakdawala Domain block-entity despawn timing (200 → 2000 ticks).
 */
@Mixin(value = AIShikigamiDhruvLakdawallaProcedure.class, remap = false)
public abstract class AIShikigamiDhruvLakdawallaProcedureMixin {

    private static final int ORIGINAL_DOMAIN_TICK_DELAY = 200;
    /**
     * This one delay feeds both the stored expiry time and the scheduled tick, so the two always
     * point at the same game time.
     */
    private static final int DHRUV_BARRIER_TICK_DELAY = 2000;

    private static final String DHRUV_EXPIRE_TICK_KEY = "DHRUV_EXPIRE_TICK";

    /**
     * Redirects {@code BlockEntity.getPersistentData()} inside {@code execute(...)} and adjusts NBT
     * + scheduled tick for Dhruv domains only.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/block/entity/BlockEntity;getPersistentData()Lnet/minecraft/nbt/CompoundTag;"))
    private static CompoundTag redirectGetPersistentData(BlockEntity instance) {
        CompoundTag tag = instance.getPersistentData();

        // Other block entity types get their tag back untouched.
        if (instance instanceof DomainBlockEntity) {
            tag.m_128379_("DHRUV_TYPE", true);

            // On a non-server level only the DHRUV_TYPE flag is written, with no expiry and no
            // scheduled tick.
            if (instance.m_58904_() instanceof ServerLevel sl) {
                // For example, at game time 5000 the stored expiry becomes 7000.
                long expireTick = sl.m_46467_() + DHRUV_BARRIER_TICK_DELAY;
                tag.m_128356_(DHRUV_EXPIRE_TICK_KEY, expireTick);
                sl.m_186460_(instance.m_58899_(), instance.m_58900_().m_60734_(), DHRUV_BARRIER_TICK_DELAY);
            }
        }

        // Returns the same tag object, so the flag and expiry written above are visible to the
        // rest of execute.
        return tag;
    }
}
