package com.dordalin.mixin.entity.ai;

import net.mcreator.jujutsucraft.procedures.AIPurpleProcedure;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AIPurpleProcedureMixin
 *
 * Enhanced Purple with:
 * <ul>
 *   <li><b>Scaled Size:</b> Purple entity size scales with its {@code PurpleSizeScale}</li>
 *   <li><b>2x Lifetime:</b> Doubles travel time before removal</li>
 *   <li><b>Extra Block Destroy:</b> Runs additional block destruction after the procedure</li>
 * </ul>
 *
 * <h3>Lifetime Doubling Logic:</h3>
 * <pre>
 * // explode=false: removed at cnt1 >= 60
 * // explode=true:  removed at cnt1 >= 160
 * </pre>
 *
 * <h3>Extra Block Destroy Logic:</h3>
 * <p>Block destroy runs on every tick except where {@code cnt1 % 4 == 1}.</p>
 */
@Mixin(value = AIPurpleProcedure.class, remap = false)
public class AIPurpleProcedureMixin {

    /**
     * CompoundTag key for storing purple size scale.
     */
    private static final String PURPLE_SIZE_SCALE_KEY = "PurpleSizeScale";

    /**
     * Lifetime multiplier.
     * 2.0 = double travel distance before despawn.
     */
    private static final double PURPLE_RANGE_MULTIPLIER = 2.0;

    // ═══════════════════════════════════════════════════════════════
    // 1. SIZE SCALING
    // ═══════════════════════════════════════════════════════════════

    @Redirect(method = "execute",
              at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/ReturnEntitySizeProcedure;execute(Lnet/minecraft/world/entity/Entity;)D"),
              remap = false)
    private static double jjaddon$scalePurpleRange(Entity entity) {
        // Check if bypass is active
        if (AIPurpleProcedureMixin.AIPurpleProcedureHookService.shouldBypassAddon(entity)) {
            return ReturnEntitySizeProcedure.execute(entity);
        }

        // Original entity size
        double baseSize = ReturnEntitySizeProcedure.execute(entity);

        // Example: a base size of 1.5 with a stored scale of 2.0 gives 3.0.
        try {
            // The null check comes after the base size is read, so a null entity still gets the
            // original result.
            if (entity == null) return baseSize;

            // Get stored size scale
            double sizeScale = entity.getPersistentData().m_128459_(PURPLE_SIZE_SCALE_KEY);

            // Validate: must be finite and positive
            if (!Double.isFinite(sizeScale) || sizeScale <= 0.0) {
                // A zero, negative, NaN or infinite scale keeps the unscaled size, so a bad tag
                // can never shrink the size to zero or flip its sign.
                return baseSize;
            }

            // Apply scale multiplier to size
            return baseSize * sizeScale;
        } catch (Throwable ignored) {
            // Silent catch - never crash entity tick
        }

        return baseSize;
    }

    // ═══════════════════════════════════════════════════════════════
    // 2. LIFETIME DOUBLING
    // ═══════════════════════════════════════════════════════════════

    /**
     * Doubles Purple projectile lifetime.
     * 
     * <p>The original {@code m_146870_()} (remove) call only takes effect
     * once {@code cnt1} reaches twice the base lifetime (30, or 80 when exploding).</p>
     */
    @Redirect(method = "execute",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_146870_()V"),
              remap = false)
    private static void jjaddon$extendPurpleLifetime(Entity entity) {
        // With no entity there is nothing to remove, so the call is dropped.
        if (entity == null) return;

        if (AIPurpleProcedureMixin.AIPurpleProcedureHookService.shouldBypassAddon(entity)) {
            entity.m_146870_();
            return;
        }

        // If the tags cannot be read, the catch removes the entity at once, so a failure never
        // extends its lifetime.
        try {
            boolean shouldExplode = entity.getPersistentData().m_128471_("explode");
            double cnt1 = entity.getPersistentData().m_128459_("cnt1");
            // Base lifetimes of 30 (travelling) and 80 (exploding) are doubled, giving removal at
            // cnt1 60 or 160.
            double baseLifetime = shouldExplode ? 80.0 : 30.0;
            double extendedLifetime = baseLifetime * PURPLE_RANGE_MULTIPLIER;

            // Below the limit the removal call is swallowed and the entity stays in the world.
            if (cnt1 >= extendedLifetime) {
                entity.m_146870_();
            }
        } catch (Throwable ignored) {
            // On failure fall back to removal
            entity.m_146870_();
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 3. EXTRA BLOCK DESTROY
    // ═══════════════════════════════════════════════════════════════

    /**
     * After Purple explodes, destroys blocks in all directions
     * on every tick except where {@code cnt1 % 4 == 1}.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjaddon$fastExplodeBlockDestroy(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        // Skip if bypass active
        if (AIPurpleProcedureMixin.AIPurpleProcedureHookService.shouldBypassAddon(entity)) {
            return;
        }

        try {
            // Only apply to exploded purple
            boolean shouldExplode = entity.getPersistentData().m_128471_("explode");
            // Only exploding Purple destroys extra blocks. Travelling Purple relies on the
            // procedure alone.
            if (!shouldExplode) return;

            // The check is an exact double comparison, so only cnt1 values of exactly 1, 5, 9 and
            // so on are skipped. Three of every four whole-number ticks destroy blocks.
            double cnt1 = entity.getPersistentData().m_128459_("cnt1");
            
            // Skip ticks where cnt1 % 4 == 1
            if (cnt1 % 4 == 1.0) return;

            // Execute block destroy
            double cnt6 = entity.getPersistentData().m_128459_("cnt6");
            // Each cnt6 step adds 10% damage. For example, cnt6 = 5 gives 1.5, so BlockDamage is
            // 18 × 1.5 = 27.
            double multDamage = 1.0 + cnt6 * 0.1;
            // This call sits outside the redirected method, so it returns the unscaled size. A
            // size of 2.0 gives a BlockRange of 6.0.
            double sizeMultiplier = ReturnEntitySizeProcedure.execute(entity);

            // These values overwrite whatever an earlier tick stored, and they are set before the
            // destroy call below runs on the same entity.
            entity.getPersistentData().m_128347_("BlockRange", 3.0 * sizeMultiplier);
            entity.getPersistentData().m_128347_("BlockDamage", 18.0 * multDamage);
            entity.getPersistentData().m_128379_("noParticle", true);
            entity.getPersistentData().m_128379_("noEffect", true);
            entity.getPersistentData().m_128379_("ExtinctionBlock", true);

            BlockDestroyAllDirectionProcedure.execute(world, x, y, z, entity);
        } catch (Throwable ignored) {
            // Silent catch
        }
    }

    private static final class AIPurpleProcedureHookService {
        public static boolean shouldBypassAddon(Entity entity) {
            return false;
        }
    }
}
