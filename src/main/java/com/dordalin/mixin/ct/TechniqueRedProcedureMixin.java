/*
 * Caps the Red technique's charge for Gojo players who lack Six Eyes and are not under Zone. The
 * HEAD hook stores the acting entity in a per-thread slot, and the RETURN hook clears it. In
 * between, the redirect replaces every m_128347_(String, double) tag write inside execute and uses
 * that slot to decide whose write it is handling. Writes for any other entity or state go through
 * unchanged.
 */
package com.dordalin.mixin.ct;

import com.dordalin.logic.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class TechniqueRedProcedureMixin {
    /**
     * Holds a value only during one execute call on this thread. When it is null, the redirect
     * treats the write as a non-player write and passes it through.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    private static final double NO_SIX_EYES_RED_CHARGE_CAP = 20.0D;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
	    CURRENT_ENTITY.set(entity);
	}
	
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
	    CURRENT_ENTITY.remove();
	}

    /**
     * Intercept the Red charge values for a Gojo player without Six Eyes outside Zone.
     * 
     * Strategy:
     * - cnt5 (charge) is capped at NO_SIX_EYES_RED_CHARGE_CAP
     * - Setting skill to 0 is skipped while cnt5 is still below the cap
     * - Every other write passes through unchanged
     */
    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V"
        ),
        remap = false
    )
    private static void jja$capRedChargeForNoSixEyes(net.minecraft.nbt.CompoundTag tag, String key, double value) {
        Entity entity = CURRENT_ENTITY.get();
        if (entity instanceof net.minecraft.world.entity.player.Player player
                && GojoSixEyesService.isGojoWithoutSixEyes(player)
                && !hasZoneEffect(entity)) {
            // Example: a write of cnt5 = 35 stores 20. A write of skill = 0 while the stored cnt5
            // is 12 is dropped, so skill keeps its old value until the capped charge reaches 20.
            if ("cnt5".equals(key)) tag.m_128347_(key, Math.min(value, NO_SIX_EYES_RED_CHARGE_CAP));
            else if ("skill".equals(key) && Double.compare(value, 0.0D) == 0 && tag.m_128459_("cnt5") < NO_SIX_EYES_RED_CHARGE_CAP) return;
            else tag.m_128347_(key, value);
            return;
        }

        tag.m_128347_(key, value);
    }

    /**
     * Any failure while looking up the Zone effect counts as no Zone, so the cap still applies.
     */
    private static boolean hasZoneEffect(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            try {
                MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                return zone != null && living.m_21023_(zone);
            } catch (Throwable ignored) {}
        }
        return false;
    }
}
