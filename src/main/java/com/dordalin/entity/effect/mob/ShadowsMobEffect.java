package com.dordalin.entity.effect.mob;

import java.util.function.Consumer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Shadow status effect.
 */
public class ShadowsMobEffect extends MobEffect {
	public ShadowsMobEffect() {
		super(MobEffectCategory.BENEFICIAL, 0);
	}

	@Override
	public String m_19481_() {
		return "effect.jja.shadow";
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// The per-tick hook runs on every tick while any duration remains, whatever the amplifier.
		return duration > 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		if (entity == null) return;
		// Client side: nothing to do
		if (!(entity.m_9236_() instanceof ServerLevel level)) return;

		// Server: spawn smoke-like particles around the entity while the effect is active
		if ((entity.f_19797_ % 2) != 0) return; // effectively 10Hz

		double yBottom = entity.m_20186_();

		// Upper bound is 0.6 blocks below eye height,
		// clamped so we never go above ~75% of the entity height.
		double eyeY = entity.m_20188_();
		double headLimit = eyeY - 0.6;
		double bodyLimit = yBottom + (entity.m_20206_() * 0.75);
		// Example: feet at y=64, eyes at 65.62 and height 1.8 give headLimit 65.02 and bodyLimit
		// 65.35, so yMax is 65.02.
		double yMax = Math.min(headLimit, bodyLimit);

		RandomSource rng = entity.m_217043_();
		// Uniform vertical spread between bottom and max, at least 0.25 blocks tall
		double verticalRange = Math.max(0.25, yMax - yBottom);

		// Pulses fire on even ticks only, so 20 particles per pulse comes to 200 per second.
		for (int i = 0; i < 20; i++) { // 20 particles per pulse
			// In the example the range is 1.02. The 0.25 floor can place particles above yMax on
			// short entities.
			double y = yBottom + (rng.m_188500_() * verticalRange);
			double radius = 0.45;
			// The random term is centred on zero, so offsets span ±0.225 blocks, which is half the
			// radius.
			double px = entity.m_20185_() + (rng.m_188500_() - 0.5) * radius;
			double pz = entity.m_20189_() + (rng.m_188500_() - 0.5) * radius;
			level.m_8767_(ParticleTypes.f_123765_, px, y, pz, 1, 0.03, 0.02, 0.03, 0.0);
		}
	}

	// Client-side: provide inventory and HUD icons using the addon texture
	@OnlyIn(Dist.CLIENT)
	@Override
	public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
		consumer.accept(new IClientMobEffectExtensions() {
			private static final ResourceLocation ICON =
					ResourceLocation.fromNamespaceAndPath("dordalin", "textures/mob_effect/shadow.png");

			@Override
			public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics guiGraphics, int x, int y, int blitOffset) {
				try {
					// Draws the whole 16x16 texture one pixel right and down. Any failure returns
					// false, leaving the icon to default rendering.
					guiGraphics.m_280163_(ICON, x + 1, y + 1, 0f, 0f, 16, 16, 16, 16);
					return true;
				} catch (Throwable t) {
					return false;
				}
			}

			@Override
			public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y, float z, float alpha) {
				try {
					// Same drawing as the inventory icon; the alpha argument is not applied.
					guiGraphics.m_280163_(ICON, x + 1, y + 1, 0f, 0f, 16, 16, 16, 16);
					return true;
				} catch (Throwable t) {
					return false;
				}
			}
		});
	}
}
