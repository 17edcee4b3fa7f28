package com.dordalin.mixin.technique;

import com.dordalin.logic.mahito.HumanStockService;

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

/**
 * Mahito Gun Mixin
 * - Enforces per-shot stock deduction.
 * 
 * Zombie only spawns if stock was successfully consumed.
 * Stock is deducted first so the spawn only happens when stock was consumed.
 */
@Mixin(value = MahitoGunProcedure.class, remap = false)
public class MahitoGunProcedureMixin {

    /**
     * Per-thread state for one execute call. It is set at HEAD and cleared at RETURN, so the
     * redirect, which only receives the level and the spawned entity, can find the caster.
     */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    /**
     * SPAWNED counts spawns allowed in this call. BLOCKED is set once any spawn is refused for
     * lack of stock.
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
            // Only when every spawn in this call was refused are the caster's "skill" and "cnt1"
            // reset. Partial success leaves them as they are.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get()) && entity != null) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                entity.getPersistentData().m_128347_("cnt1", 0.0);
            }
        } finally {
            // Cleared in finally so that state from one call cannot carry into a later call on the
            // same thread.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    /**
     * Intercepts world.addFreshEntity() to consume 1 stock first.
     * Only allows spawn if stock was successfully consumed.
     */
    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
        ),
        remap = false
    )
    private static boolean jja$consumeHumanStock(Level level, Entity spawned) {
        // OWNER is null if this runs outside a HEAD-initialised call. A null or non-player owner
        // spawns at no cost.
        Entity owner = OWNER.get();

        if (owner instanceof Player player) {
            // Each spawn needs exactly 1 stock. A return of 0 blocks this spawn only, and later
            // spawns in the same call try again.
            int consumed = HumanStockService.consumeUpTo(player, 1);
            if (consumed < 1) {
                BLOCKED.set(true);
                return false; // Do NOT spawn if no stock was consumed
            }
        }

        // Stock was consumed (or owner is not player) - allow spawn
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);

        // When blocked, the caller sees false, the same as a failed spawn.
        return level.m_7967_(spawned);
    }
}
