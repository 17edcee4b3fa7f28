/*
 * Adjusts StartGuardProcedure.execute in two ways. A HEAD injection cancels the whole call when
 * the entity's persistent data has jja_simpleDomainKeyHeld set. A second HEAD injection records
 * the entity under its persistent data tag and a RETURN injection removes it. This lets the
 * getBoolean redirect, which only receives the tag and key, find the entity and report PRESS_M as
 * false when its autoRCT capability flag is on and it has the REVERSE_CURSED_TECHNIQUE effect.
 */
package com.dordalin.mixin.entity.combat;

import com.dordalin.entity.capability.DordaLinVariables;

import java.util.IdentityHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StartGuardProcedure.class, priority = 1000)
public class StartGuardProcedureMixin {

    // Maps an entity's persistent data tag back to the entity while execute runs
    private static final IdentityHashMap<net.minecraft.nbt.CompoundTag, Entity> TAG_TO_ENTITY = new IdentityHashMap<>();

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$cancelGuardWhileSimpleDomainHold(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // A null entity lets execute run untouched, and a failed read also leaves guarding
        // allowed.
        if (entity == null) return;
        try {
            if (entity.getPersistentData().m_128471_("jja_simpleDomainKeyHeld")) {
                // Block guarding while the simple domain key is held
                ci.cancel();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * IdentityHashMap keys on the tag object itself, so two entities whose tags hold equal
     * contents stay distinct. Writes to the tag during execute also cannot move the entry, as they
     * would with a content-based hash.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onExecuteHead(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity != null) {
            // The getBoolean redirect only receives the tag, so this entry lets it find the owning
            // entity. The entry is dropped at RETURN.
            TAG_TO_ENTITY.put(entity.getPersistentData(), entity);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onExecuteReturn(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity != null) {
            // Relies on getPersistentData returning the same tag object as at HEAD, since removal
            // is by identity.
            TAG_TO_ENTITY.remove(entity.getPersistentData());
        }
    }

    /**
     * Reports PRESS_M as false while auto RCT is enabled and reverse cursed technique is active.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128471_(Ljava/lang/String;)Z"),
            remap = false
    )
    private static boolean redirectGetBooleanForPressM(net.minecraft.nbt.CompoundTag tag, String key) {
        try {
            // Tags not recorded at HEAD give null, so reads on any other tag skip the PRESS_M
            // check.
            Entity entity = TAG_TO_ENTITY.get(tag);

            if ("PRESS_M".equals(key) && entity instanceof LivingEntity livingEntity) {
                boolean autoRCT = livingEntity.getCapability(
                                DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(cap -> cap.autoRCT).orElse(false);

                boolean hasRCT = livingEntity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());

                // Both must hold: autoRCT alone, or the effect alone, leaves PRESS_M as stored.
                if (autoRCT && hasRCT) {
                    return false;
                }
            }
        } catch (Throwable ignored) {}

        try {
            // Other keys, and PRESS_M when the condition fails, are read normally. The direct call
            // is the fallback if the reflective lookup or invocation throws.
            var m = CompoundTag.class.getMethod("getBoolean", String.class);
            m.setAccessible(true);
            return (boolean) m.invoke(tag, key);
        } catch (Exception e) {
            return tag.m_128471_(key);
        }
    }
}
