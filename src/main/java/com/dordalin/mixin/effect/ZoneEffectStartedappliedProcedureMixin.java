/*
 * Gates the capability update inside the ZONE start procedure. The HEAD injection stores the
 * entity in a thread-local, the redirected LazyOptional.ifPresent reads it, and the RETURN
 * injection clears it. When the living entity's ZONE effect still has 20 or more ticks, the
 * consumer is skipped; otherwise it runs as before.
 */
package com.dordalin.mixin.effect;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ZoneEffectStartedappliedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.util.NonNullConsumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the capability update in the ZONE start procedure
 * while the entity already has ZONE with at least 20 ticks left.
 */
@Mixin(value = ZoneEffectStartedappliedProcedure.class, priority = 900)
public class ZoneEffectStartedappliedProcedureMixin {

	/**
	 * The redirect only receives the optional and its consumer, so the entity is passed in per
	 * thread.
	 */
	private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void jja$storeEntity(Entity entity, CallbackInfo ci) {
		CURRENT_ENTITY.set(entity);
	}

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jja$cleanup(Entity entity, CallbackInfo ci) {
		// Clearing prevents a later call on the same thread from seeing a stale entity.
		CURRENT_ENTITY.remove();
	}

	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/util/LazyOptional;ifPresent(Lnet/minecraftforge/common/util/NonNullConsumer;)V"),
			remap = false,
			require = 0
	)
	private static <T> void jja$redirectZoneIfPresentNonNull(LazyOptional<T> opt, NonNullConsumer<? super T> consumer) {
		Entity e = CURRENT_ENTITY.get();
		try {
			if (e instanceof LivingEntity living) {
				MobEffectInstance inst = living.m_21124_(JujutsucraftModMobEffects.ZONE.get());
				// Example: with 19 ticks left the update runs; with 20 it is skipped.
				if (inst != null && inst.m_19557_() >= 20) {
					return; // ZONE still active, skip
				}
			}
		} catch (Throwable ignored) {}

		// Errors from the consumer are swallowed, so a failed update does not abort the procedure.
		try { opt.ifPresent(consumer); } catch (Throwable ignored) {}
	}
}
