/*
 * Declares six mob effects in the dordalin register, each supplied by a no-argument constructor
 * reference to its own effect class. register(bus) attaches the register to the given event bus,
 * and the effects exist only after that registration has run.
 */
package com.dordalin.init;

import com.dordalin.mob_effect.BlackFlashMobEffect;
import com.dordalin.mob_effect.CooldownTimeDollMobEffect;
import com.dordalin.mob_effect.CooldownTimeShadowMobEffect;
import com.dordalin.mob_effect.CooldownTimeTeleportMobEffect;
import com.dordalin.mob_effect.CurtainMobEffect;
import com.dordalin.mob_effect.ShadowsMobEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * This holds the mod's effect entries, and each id becomes dordalin:<id>. Commands and data
 * refer to effects by that full name.
 */
public final class DordaLinModMobEffects {
	private DordaLinModMobEffects() {
	}

	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS,
			"dordalin");
	/**
	 * Each RegistryObject here stays empty until registration has run, so calling get() before
	 * then fails instead of returning an effect.
	 */
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_TELEPORT = REGISTRY.register("cooldown_time_teleport",
			CooldownTimeTeleportMobEffect::new);
	public static final RegistryObject<MobEffect> BLACK_FLASH = REGISTRY.register("black_flash",
			BlackFlashMobEffect::new);
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_DOLL = REGISTRY.register("cooldown_time_doll",
			CooldownTimeDollMobEffect::new);
	/**
	 * The id is shadow while the class is ShadowsMobEffect, so name-based references must use
	 * shadow.
	 */
	public static final RegistryObject<MobEffect> SHADOW = REGISTRY.register("shadow", ShadowsMobEffect::new);
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_SHADOW = REGISTRY.register("cooldown_time_shadow",
			CooldownTimeShadowMobEffect::new);
	/**
	 * The curtain effect's id is curtain, which is separate from the curtain block and the curtain
	 * block item in the other registers.
	 */
	public static final RegistryObject<MobEffect> CURTAIN = REGISTRY.register("curtain", CurtainMobEffect::new);

	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}
}
