/*
 * Checks the entity's Domain Expansion effect at the head of the sky procedure. When it qualifies,
 * the hook binds a black texture, calls the procedure's own sunlight, sky and skybox helpers with
 * a fixed colour, and returns true before the original body runs.
 */
package com.dordalin.mixin.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.RenderSkyProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders the red domain sky visuals for entities whose Domain Expansion effect has
 * amplifier 1 or higher, replacing the original procedure in that case.
 */
@Mixin(value = RenderSkyProcedure.class, remap = false)
public class RenderSkyProcedureMixin {

    @Inject(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void jja$applyOpenDomainFog(Event event, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Non-living entities, null included, always fall through to the original procedure.
        if (!(entity instanceof LivingEntity living)) return;
        try {
            MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            if (domain == null || !living.m_21023_(domain)) return;
            // Amplifier 0, the first effect level, keeps the original rendering.
            if (living.m_21124_(domain).m_19564_() < 1) return;
        } catch (Throwable ignored) {
            // Fall back to the original procedure.
            return;
        }

        // Binds texture unit 0 before the three helper calls, two of which share the colour value
        // -65536.
        RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "textures/tex_black.png"));
        RenderSkyProcedure.renderSunlights(-65536);
        RenderSkyProcedure.renderSky(true, true, false, false, false, true);
        RenderSkyProcedure.renderSkybox(0.0F, 0.0F, 0.0F, -65536, true);

        // Setting a return value on this cancellable callback ends execute with true, so the
        // original body is skipped.
        cir.setReturnValue(true);
    }
}
