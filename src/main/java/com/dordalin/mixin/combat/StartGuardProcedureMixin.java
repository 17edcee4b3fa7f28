/*
 * Changes how guard starts. The procedure is cancelled at its start when the entity's persistent
 * data flags the Simple Domain key as held. Another HEAD injection maps the entity's persistent
 * tag to the entity, and RETURN removes that mapping, so the boolean-read redirect, which only
 * receives the tag, can find the tag's owner. The redirect forces PRESS_M to false when the owner
 * has autoRCT on and Reverse Cursed Technique active.
 */
package com.dordalin.mixin.combat;

import com.dordalin.capabilities.DordaLinVariables;

import java.lang.reflect.Method;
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

    // Capture who is executing this procedure
    private static final IdentityHashMap<CompoundTag, Entity> TAG_TO_ENTITY = new IdentityHashMap<>();

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$cancelGuardWhileSimpleDomainHold(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Without an entity there is no flag to read, so the request goes ahead.
        if (entity == null) return;

        // If client is holding the Simple Domain keymap action, ignore guard requests.
        try {
            if (entity.getPersistentData().m_128471_("jja_simpleDomainKeyHeld")) {
                ci.cancel();
            }
        } catch (Throwable ignored) {}
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onExecuteHead(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity != null) {
            // IdentityHashMap keys by reference, so a lookup works only with the same tag object
            // that getPersistentData returns. Tags with equal content do not collide.
            TAG_TO_ENTITY.put(entity.getPersistentData(), entity);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onExecuteReturn(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity != null) {
            // Removing the entry on return keeps the static map from holding on to entities.
            TAG_TO_ENTITY.remove(entity.getPersistentData());
        }
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128471_(Ljava/lang/String;)Z"
            ),
            remap = false
    )
    private static boolean redirectGetBooleanForPressM(CompoundTag tag, String key) {
        // Every boolean read from any tag in execute passes through here. A tag that isn't in the
        // map gives a null entity and falls through to the normal read.
        try {
            // Always find the entity for this tag
            Entity entity = TAG_TO_ENTITY.get(tag);

            // If this is the check for 'PRESS_M' and the player has both the toggle and the effect
            if ("PRESS_M".equals(key) && entity instanceof LivingEntity livingEntity) {
                // The value is false when the capability is absent.
                boolean autoRCT = livingEntity.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(cap -> ((DordaLinVariables.PlayerVariables) cap).autoRCT)
                        .orElse(false);

                boolean hasRCT = livingEntity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());

                if (autoRCT && hasRCT) {
                    return false; // Disable Guard while RCT is active
                }
            }
        } catch (Throwable ignored) {}

        // Fallback to original behavior
        try {
            // Looks up getBoolean by name and falls back to the direct call if that lookup or
            // invocation fails.
            Method m = CompoundTag.class.getMethod("getBoolean", String.class);
            m.setAccessible(true);
            return (boolean) m.invoke(tag, key);
        } catch (Exception e) {
            return tag.m_128471_(key);
        }
    }

}
