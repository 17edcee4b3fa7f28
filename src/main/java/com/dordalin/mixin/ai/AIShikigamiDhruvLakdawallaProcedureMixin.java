/*
 * Wraps every BlockEntity persistent-data read in AIShikigamiDhruvLakdawallaProcedure.execute and
 * returns the same tag to the procedure. For a DomainBlockEntity it sets DHRUV_TYPE on the tag. On
 * a server level it also records an expiry tick and schedules a block tick 2000 ticks ahead.
 */
package com.dordalin.mixin.ai;

import net.mcreator.jujutsucraft.block.entity.DomainBlockEntity;
import net.mcreator.jujutsucraft.procedures.AIShikigamiDhruvLakdawallaProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AIShikigamiDhruvLakdawallaProcedure.class, remap = false)
public abstract class AIShikigamiDhruvLakdawallaProcedureMixin {

    private static final int ORIGINAL_DOMAIN_TICK_DELAY = 200;

    // Increased by x10 for Dhruv Lakdawalla
    private static final int DHRUV_BARRIER_TICK_DELAY = 2000;

    private static final String DHRUV_EXPIRE_TICK_KEY = "DHRUV_EXPIRE_TICK";

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/BlockEntity;getPersistentData()Lnet/minecraft/nbt/CompoundTag;"
            )
    )
    private static CompoundTag redirectGetPersistentData(BlockEntity instance)
    {
        CompoundTag tag = instance.getPersistentData();

        if (instance instanceof DomainBlockEntity)
        {
            tag.m_128379_("DHRUV_TYPE", true);

            // Runs on each redirected read, so repeated reads in one call rewrite the expiry and
            // schedule again. Example: level time 10000 gives DHRUV_EXPIRE_TICK 12000.
            if (instance.m_58904_() instanceof ServerLevel serverLevel)
            {
                long expireTick = serverLevel.m_46467_() + DHRUV_BARRIER_TICK_DELAY;
                tag.m_128356_("DHRUV_EXPIRE_TICK", expireTick);

                // Schedule a block tick after the barrier delay
                serverLevel.m_186460_(
                        instance.m_58899_(),
                        instance.m_58900_().m_60734_(),
                        DHRUV_BARRIER_TICK_DELAY
                );
            }
        }

        // Other block entities get their tag back untouched, so the procedure's own reads and
        // writes are unaffected.
        return tag;
    }
}
