package com.dordalin.mixin.technique;

import com.dordalin.logic.mahito.HumanStockService;

import net.mcreator.jujutsucraft.procedures.TechniquePolymorphicSoulIsomerProcedure;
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
 * Enforces HumanStock consumption (3 per spawned zombie) for Soul Isomer summon.
 * Only spawns if the caster has enough stock.
 */
@Mixin(value = TechniquePolymorphicSoulIsomerProcedure.class, remap = false)
public class TechniquePolymorphicSoulIsomerProcedureMixin {

    /**
     * Each spawned entity needs the full amount. For example, a caster with 9 stock can pay for
     * three spawns at 3 each.
     */
    private static final int COST_PER_ENTITY = 3;

    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    private static final ThreadLocal<Integer> SPAWNED = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> BLOCKED = new ThreadLocal<>();

    /**
     * These handlers take (world, entity) to match this procedure's execute parameters.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Per-thread state lets the redirect charge the caster without receiving it.
        OWNER.set(entity);
        SPAWNED.set(0);
        BLOCKED.set(false);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, Entity entity, CallbackInfo ci) {
        try {
            // Reset only when no spawn succeeded in this call. Partial success keeps "skill" and
            // "cnt1".
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get()) && entity != null) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                entity.getPersistentData().m_128347_("cnt1", 0.0);
            }
        } finally {
            // Removed in finally so the next call on this thread starts fresh.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    /**
     * Intercepts level.addFreshEntity() to consume 3 stock first.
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
        // A null or non-player owner spawns with no stock cost.
        Entity owner = OWNER.get();

        if (owner instanceof Player player) {
            // Less than 3 stock takes none and blocks this spawn.
            int consumed = player.m_7500_() || HumanStockService.countHumanStock(player) >= COST_PER_ENTITY
                    ? HumanStockService.consumeUpTo(player, COST_PER_ENTITY) : 0;
            if (consumed < COST_PER_ENTITY) {
                BLOCKED.set(true);
                return false; // Do NOT spawn if not enough stock was consumed
            }
        }

        // Stock was consumed (or owner is not player) - allow spawn
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        return level.m_7967_(spawned);
    }
}
