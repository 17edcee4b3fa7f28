/*
 * Adjusts AIPurpleProcedure through three hooks into its execute method, all reading state from
 * the Purple entity's persistent data. The size value the procedure reads is multiplied by a
 * per-entity PurpleSizeScale. A call the procedure makes each tick is held back until cnt1 reaches
 * double the usual lifetime. After each run, a large Purple carves blocks around itself on three
 * ticks in four. Each hook falls back to the procedure's own behaviour when it throws or when
 * shouldBypassAddon is true.
 */
package com.dordalin.mixin.ai;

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

@Mixin(value = AIPurpleProcedure.class, remap = false)
public class AIPurpleProcedureMixin {

    private static final String PURPLE_SIZE_SCALE_KEY = "PurpleSizeScale";
    /**
     * Doubles both lifetimes checked in jjaddon$extendPurpleLifetime, so 30 becomes 60 and 80
     * becomes 160.
     */
    private static final double PURPLE_RANGE_MULTIPLIER = 2.0D;

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/ReturnEntitySizeProcedure;execute(Lnet/minecraft/world/entity/Entity;)D"
            ),
            remap = false
    )
    private static double jjaddon$scalePurpleRange(Entity entity) {
        if (shouldBypassAddon(entity)) {
            return ReturnEntitySizeProcedure.execute(entity);
        }

        double base = ReturnEntitySizeProcedure.execute(entity);
        double scale;
        try {
            if (entity == null) {
                return base;
            }
            scale = entity.getPersistentData().m_128459_(PURPLE_SIZE_SCALE_KEY);
            // The finite check rejects NaN and infinities, and the second test rejects zero and
            // negatives, so only a positive scale is applied. Example: base 2.0 with scale 1.5
            // returns 3.0.
            if (!Double.isFinite(scale) || !(scale > 0.0D)) {
                return base;
            }
        } catch (Throwable ignored) {
            // fail-safe fallback
            return base;
        }

        return base * scale;
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;m_146870_()V"
            ),
            remap = false
    )
    private static void jjaddon$extendPurpleLifetime(Entity entity) {
        if (entity == null) return;

        if (shouldBypassAddon(entity)) {
            entity.m_146870_();
            return;
        }

        try {
            boolean big = entity.getPersistentData().m_128471_("explode");
            double cnt1 = entity.getPersistentData().m_128459_("cnt1");
            // A large Purple (explode flag) uses 80 and a small one uses 30. After doubling, the
            // call goes through only once cnt1 reaches 160 or 60, and it is dropped on every
            // earlier tick.
            double baseLifetime = big ? 80.0D : 30.0D;
            double extendedLifetime = baseLifetime * PURPLE_RANGE_MULTIPLIER;
            if (cnt1 >= extendedLifetime) {
                entity.m_146870_();
            }
        } catch (Throwable ignored) {
            // fail-safe fallback: preserve upstream behavior
            entity.m_146870_();
        }
    }

    @Inject(method = "execute",
            at = @At("TAIL"),
            remap = false)
    private static void jjaddon$fastExplodeBlockDestroy(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        if (entity == null) return;
        if (shouldBypassAddon(entity)) return;
        try {
            boolean big = entity.getPersistentData().m_128471_("explode");
            if (!big) return; // small purple.. ไม่ทำลายโลกเพิ่ม

            // --- ข้าม tick ที่ cnt1%4==1 ---
            double cnt1 = entity.getPersistentData().m_128459_("cnt1");
            // This is a modulo on a double. A cnt1 of 5 gives 1 and skips the tick, and a
            // fractional cnt1 such as 5.5 never matches.
            if (cnt1 % 4 != 1) {

                double cnt6 = entity.getPersistentData().m_128459_("cnt6");
                // Power grows by a tenth per cnt6 step. A cnt6 of 5 gives power 1.5 and
                // BlockDamage 27.
                double power = 1.0 + cnt6 * 0.1;

                // --- ตั้งค่า persistent ใหม่ ---
                double range = ReturnEntitySizeProcedure.execute(entity);
                entity.getPersistentData().m_128347_("BlockRange", 3.0 * range);
                entity.getPersistentData().m_128347_("BlockDamage", 18.0 * power);

                // These flags are written before the destroy call so it can read them, and they
                // stay set on the entity because nothing here clears them.
                entity.getPersistentData().m_128379_("noParticle", true);
                entity.getPersistentData().m_128379_("noEffect", true);
                entity.getPersistentData().m_128379_("ExtinctionBlock", true);

                // เรียก upstream เดิม
                BlockDestroyAllDirectionProcedure.execute(world, x, y, z, entity);
            }
        } catch (Throwable ignored) {
            // fail-safe fallback: do not change normal behavior
        }
    }

    /**
     * Every hook checks this first, and each one acts as the unmodified procedure when it returns
     * true.
     */
    private static boolean shouldBypassAddon(Entity entity) {
        return false;
    }
}
