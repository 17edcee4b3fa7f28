/*
 * Makes Body Repel spend human stock on each spawn. The HEAD injection resets three thread-locals.
 * The redirect around each entity spawn in execute takes one stock from a player caster before
 * spawning and counts the spawns that pass. At RETURN the caster's skill and cnt1 are reset if a
 * spawn was blocked and none passed, and the thread-locals are then cleared.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.mahito.HumanStockService;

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
 * Each entity spawned by Body Repel costs a player caster one human stock.
 * Without stock the spawn is skipped; if nothing was spawned during the call,
 * the caster's {@code skill} and {@code cnt1} are reset.
 */
@Mixin(value = TechniqueBodyRepelProcedure.class, remap = false)
public class TechniqueBodyRepelProcedureMixin {

    /**
     * Per-call state shared by the three injections; every execute call starts with 0 spawns and
     * no block.
     */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    private static final ThreadLocal<Integer> SPAWNED = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> BLOCKED = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        OWNER.set(entity);
        SPAWNED.set(0);
        BLOCKED.set(false);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        try {
            // A reset needs both a blocked spawn and zero successes. With three spawns and one
            // stock, the first spawn passes, the second is blocked, SPAWNED ends at 1 and the
            // skill keeps running.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get()) && entity != null) {
                entity.getPersistentData().m_128347_("skill", 0.0D);
                entity.getPersistentData().m_128347_("cnt1", 0.0D);
            }
        } finally {
            // Placed in finally so the thread-locals are removed even if writing the tag throws.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    @Redirect(method = "execute",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"),
              remap = false)
    private static boolean jja$consumeHumanStock(ServerLevel level, Entity spawned) {
        Entity owner = OWNER.get();
        // Owners that are not players, a null owner included, spawn without paying stock.
        if (owner instanceof Player p) {
            int consumed = HumanStockService.consumeUpTo(p, 1);
            if (consumed < 1) {
                BLOCKED.set(true);
                return false; // no stock → spawn blocked
            }
        }
        // Counted before the spawn call itself, so the count reflects spawns that passed the stock
        // check, whatever the level returns.
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        return level.m_7967_(spawned);
    }
}
