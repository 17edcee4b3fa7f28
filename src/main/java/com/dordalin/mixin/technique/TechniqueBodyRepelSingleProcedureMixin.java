/*
 * Charges one human stock for each entity that TechniqueBodyRepelSingleProcedure.execute spawns,
 * and refuses the spawn when a player owner has none. The HEAD hook records the caster and resets
 * the counters. The redirect consults them at every addFreshEntity call, and the RETURN hook reads
 * them and then clears them. All of this goes through ThreadLocals on the calling thread, so the
 * three hooks rely on running in that order within one execute.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.mahito.HumanStockService;

import net.mcreator.jujutsucraft.procedures.TechniqueBodyRepelSingleProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gunsou (Single Shot) Mixin
 * - Enforces per-shot stock deduction for TechniqueBodyRepelSingleProcedure.
 * 
 * Zombie only spawns if stock was successfully consumed.
 */
@Mixin(value = TechniqueBodyRepelSingleProcedure.class, remap = false)
public class TechniqueBodyRepelSingleProcedureMixin {

    /**
     * The redirect receives no caster parameter, so OWNER is how it learns who cast. Each holder
     * is set at HEAD and removed at RETURN.
     */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    private static final ThreadLocal<Integer> SPAWNED = new ThreadLocal<>();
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
            // skill and cnt1 are set to 0 only when every spawn was refused, for example a player
            // with no stock whose one spawn returned false. A single allowed spawn (SPAWNED 1)
            // keeps them as they are.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get()) && entity != null) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                entity.getPersistentData().m_128347_("cnt1", 0.0);
            }
        } finally {
            // Removed in finally, so the values are cleared even if the reset throws.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    /**
     * Intercepts level.addFreshEntity() to consume 1 stock first.
     * Only allows spawn if stock was successfully consumed.
     */
    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
        ),
        remap = false
    )
    private static boolean jja$consumeHumanStock(ServerLevel level, Entity spawned) {
        Entity owner = OWNER.get();

        // Owners that are not players, including a null OWNER, skip the stock check entirely and
        // always reach the spawn.
        if (owner instanceof Player player) {
            int consumed = HumanStockService.consumeUpTo(player, 1);
            // The result of consumeUpTo is treated as the count taken. Below 1 the spawn is
            // refused, and execute sees false from addFreshEntity.
            if (consumed < 1) {
                BLOCKED.set(true);
                return false; // Do NOT spawn if no stock was consumed
            }
        }

        // Stock was consumed (or owner is not player) - allow spawn
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        // SPAWNED has already counted this spawn, even if addFreshEntity then returns false.
        return level.m_7967_(spawned);
    }
}
