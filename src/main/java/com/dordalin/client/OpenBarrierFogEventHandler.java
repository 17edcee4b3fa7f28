/*
 * On the client Forge bus, tints the fog dark red and pulls it in to 64 blocks while the local
 * player has the DOMAIN_EXPANSION effect and either its amplifier or the persistent "cnt2" value
 * is above zero. Domains listed in hasCustomFog are left alone. Both fog events run the same
 * shouldApplyOpenBarrierFog check, so the colour and the distance change together or not at all.
 */
package com.dordalin.client;

import com.mojang.blaze3d.shaders.FogShape;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
		modid = "dordalin",
		value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OpenBarrierFogEventHandler {

	// Dark red fog colour (0x500000)
	private static final float SUKUNA_OPEN_BARRIER_RED = 0x50 / 255.0f;
	
	private static final float SUKUNA_OPEN_BARRIER_GREEN = 0x00 / 255.0f;
	
	private static final float SUKUNA_OPEN_BARRIER_BLUE = 0x00 / 255.0f;

	private OpenBarrierFogEventHandler() {}

	@SubscribeEvent
	public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
		Player player = getClientPlayer();
		if (player == null) return;

		if (!shouldApplyOpenBarrierFog(player)) return;

		event.setRed(SUKUNA_OPEN_BARRIER_RED);
		event.setGreen(SUKUNA_OPEN_BARRIER_GREEN);
		event.setBlue(SUKUNA_OPEN_BARRIER_BLUE);
	}

	@SubscribeEvent
	public static void onRenderFog(ViewportEvent.RenderFog event) {
		Player player = getClientPlayer();
		if (player == null) return;

		if (!shouldApplyOpenBarrierFog(player)) return;

		// Fog begins at the camera and reaches full density at 64 blocks; the SPHERE shape
		// measures that distance radially from the viewer.
		event.setNearPlaneDistance(0.0f);
		event.setFarPlaneDistance(64.0f);
		event.setFogShape(FogShape.SPHERE);
	}

	private static Player getClientPlayer() {
		// Null is returned only when the client instance is missing; otherwise the player field is
		// returned, which callers still null-check.
		var mc = Minecraft.m_91087_();
		if (mc == null) return null;
		return mc.f_91074_;
	}

	private static boolean shouldApplyOpenBarrierFog(Player player) {
		if (player == null) return false;
		if (!isOpenBarrierDomain(player)) return false;

		// The stored value is a double rounded to the nearest int, so 3.6 or 4.0 both become 4 and
		// match the custom-fog list.
		int skillDomain = (int) Math.round(player.getPersistentData().m_128459_("skill_domain"));
		return !hasCustomFog(skillDomain);
	}

	private static boolean isOpenBarrierDomain(Player player) {
		// Any throwable, for example from an effect that is not yet registered, makes this return
		// false, so errors leave the fog untouched.
		try {
			MobEffect effect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
			if (effect == null) return false;

			MobEffectInstance inst = player.m_21124_(effect);
			if (inst == null) return false;

			// An amplifier above 0 qualifies at once; at amplifier 0 the persistent "cnt2" counter
			// must be positive instead.
			if (inst.m_19564_() > 0) return true;

			return player.getPersistentData().m_128459_("cnt2") > 0;
		} catch (Throwable ignored) {
			return false;
		}
	}

	// Domains that bring their own fog
	private static boolean hasCustomFog(int skillDomain) {
		// A listed domain returns true and suppresses the override; for example 4 keeps its own
		// fog, while 2 falls to default and gets the red fog.
		return switch (skillDomain) {
			case 1, 4, 6, 11, 18, 23, 24, 25, 26, 43 -> true;
			default -> false;
		};
	}
}
