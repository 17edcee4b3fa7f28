package com.dordalin.mixin.technique;

import com.dordalin.logic.mahito.HumanStockService;

import net.mcreator.jujutsucraft.procedures.TechniqueBodyRepelProcedure;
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
 * Gunsou (Body Repel) Mixin
 * - Enforces per-shot stock deduction.
 * 
 * Zombie only spawns if stock was successfully consumed.
 * Stock is deducted first so the spawn only happens when stock was consumed.
 */
@Mixin(value = TechniqueBodyRepelProcedure.class, remap = false)
public class TechniqueBodyRepelProcedureMixin {

    /**
     * Per-thread state for one execute call. It lets the redirect, which has no caster parameter,
     * charge the caster's stock.
     */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    /**
     * SPAWNED counts spawns allowed in this call. BLOCKED marks that at least one spawn was
     * refused.
     */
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
            // Only when every spawn in this call was refused are "skill" and "cnt1" reset. One
            // successful spawn leaves them intact.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get()) && entity != null) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                entity.getPersistentData().m_128347_("cnt1", 0.0);
            }
        } finally {
            // Removed in finally so a later call on the same thread starts without a stale owner.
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
        // A null or non-player owner spawns without any stock cost.
        Entity owner = OWNER.get();

        // The target is the ServerLevel call. A redirect matches only the exact owner type named
        // in the invocation, so a Level target would not match here.
        if (owner instanceof Player player) {
            int consumed = HumanStockService.consumeUpTo(player, 1);
            // Each spawn needs 1 stock. Refusing one spawn does not stop later spawns in the same
            // call from trying again.
            if (consumed < 1) {
                BLOCKED.set(true);
                return false; // Do NOT spawn if no stock was consumed
            }
        }

        // Stock was consumed (or owner is not player) - allow spawn
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        return level.m_7967_(spawned);
    }
}
