/*
 * Charges one human stock from a player owner for each bullet that MahitoGunProcedure.execute
 * tries to add to the world. The HEAD hook stores the calling entity and resets the counters. The
 * redirect then consumes stock per spawn attempt and drops the spawn when none is left. The RETURN
 * hook resets the entity's "skill" and "cnt1" only when every attempt was blocked, and then clears
 * the per-thread state. Owners that are not players spawn bullets without any stock check.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.mahito.HumanStockService;

import net.mcreator.jujutsucraft.procedures.MahitoGunProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MahitoGunProcedure.class, remap = false)
public class MahitoGunProcedureMixin {

    /**
     * The redirect handler only receives the level and the spawned entity, so the procedure's
     * entity argument is handed to it through this thread-local.
     */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();

    /** How many bullets were actually spawned (after all checks). */
    private static final ThreadLocal<Integer> SPAWNED = new ThreadLocal<>();

    /** True if a spawn was blocked because no human stock could be consumed. */
    private static final ThreadLocal<Boolean> BLOCKED = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        OWNER.set(entity);
        SPAWNED.set(0);
        BLOCKED.set(false);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        try {
            // With two attempts, one paid and one blocked, SPAWNED is 1 and nothing is reset; with
            // both blocked, SPAWNED is 0 and skill and cnt1 go to 0. Comparing with
            // Integer.valueOf(0) also tolerates a null count.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get())) {
                if (entity != null) {
                    entity.getPersistentData().m_128347_("skill", 0.0D);
                    entity.getPersistentData().m_128347_("cnt1", 0.0D);
                }
            }
        } finally {
            // The removals sit in finally, so they still run if the reset throws and no entity
            // carries over to the next call on this thread.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false
    )
    private static boolean jja$consumeHumanStock(Level level, Entity spawned) {
        Entity owner = OWNER.get();

        if (owner instanceof Player player) {
            int consumed = HumanStockService.consumeUpTo(player, 1);

            // Any return below 1 is taken as no stock available for this bullet.
            if (consumed < 1) {
                // Returning false without calling m_7967_ means the bullet is never added, and the
                // procedure sees a failed spawn.
                BLOCKED.set(true);
                // Cancel this spawn by returning false
                return false;
            }
        }

        // Counts every spawn that gets past the check, including those from non-player owners,
        // with a null count treated as 0.
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        return level.m_7967_(spawned);
    }
}
