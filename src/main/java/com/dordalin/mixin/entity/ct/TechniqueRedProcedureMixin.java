/*
 * Limits Red's charge for a Gojo lacking Six Eyes who has no Zone effect, by intercepting every
 * double written to a CompoundTag inside the Red procedure. The caster is stored in a thread-local
 * at HEAD and cleared at RETURN, because the redirect receives only the tag, key and value. For a
 * qualifying player, cnt5 writes are clamped, and skill resets to 0 are dropped until cnt5 reaches
 * the cap. Every other write goes through unchanged.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Technique Red Procedure Mixin.
 * 
 * Enforces a charge cap on Red for Gojo without Six Eyes outside of Zone.
 */
@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class TechniqueRedProcedureMixin {

    /**
     * Set and cleared around each execute call; the redirect reads it to find the caster.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    /**
     * Serves both as the upper bound for cnt5 and as the threshold at which a skill reset is
     * allowed through.
     */
    private static final double NO_SIX_EYES_RED_CHARGE_CAP = 20.0D;

    @Inject(
        method = "execute",
        at = @At("HEAD"),
        remap = false
    )
    private static void jja$head(
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity,
        CallbackInfo ci
    ) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(
        method = "execute",
        at = @At("RETURN"),
        remap = false
    )
    private static void jja$return(
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity,
        CallbackInfo ci
    ) {
        CURRENT_ENTITY.remove();
    }

    /**
     * Caps RED charge for Gojo without Six Eyes.
     * 1. Caps cnt5 at the charge cap.
     * 2. Skips setting skill to 0 while cnt5 is below the cap.
     */
    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V"
        ),
        remap = false
    )
    private static void jja$capRedChargeForNoSixEyes(
        CompoundTag tag,
        String key,
        double value
    ) {
        // Null outside an execute call. That fails the instanceof test and lets the write through
        // unchanged.
        Entity entity = CURRENT_ENTITY.get();

        if (entity instanceof Player player
            && GojoSixEyesService.isGojoWithoutSixEyes(player)
            && !hasZoneEffect(entity)) {

            // 1. Cap charge (cnt5)
            if ("cnt5".equals(key)) {
                // A charge value of 25 is stored as 20; values at or below 20 are stored as given.
                tag.m_128347_(key, Math.min(value, NO_SIX_EYES_RED_CHARGE_CAP));
                return;
            }

            // 2. Keep skill from being reset before the cap is reached
            if ("skill".equals(key)
                && Double.compare(value, 0.0D) == 0
                && tag.m_128459_("cnt5") < NO_SIX_EYES_RED_CHARGE_CAP) {
                // Dropping the write leaves skill at its current value so charging can continue.
                // cnt5 is read from this same tag, and an absent key reads as 0, which also blocks
                // the reset. Once it reaches 20 the reset is written normally.
                return;
            }
        }

        // Every other key, entity or case performs the original write.
        tag.m_128347_(key, value);
    }
    
    private static boolean hasZoneEffect(Entity entity) {
        return TechniqueRedProcedureHookService.hasZoneEffect(entity);
    }

    // --------------------------------------------------------
    // INNER SERVICE
    // --------------------------------------------------------

    private static final class TechniqueRedProcedureHookService {
        
        public static boolean hasZoneEffect(Entity entity) {
            // Non-living entities and any lookup error count as having no Zone, so the cap stays
            // on.
            if (entity instanceof LivingEntity living) {
                try {
                    MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                    return zone != null && living.m_21023_(zone);
                } catch (Throwable ignored) {
                    return false;
                }
            }
            return false;
        }
    }
}
