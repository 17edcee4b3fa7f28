/*
 * Wraps the AI procedure's execute so its reverse-technique checks can tell which entity is
 * acting. A HEAD hook pushes that entity into RctEligibilityService and a RETURN hook pops it.
 * Three redirects inside the method read it back through getContextEntity: one holds back the
 * key-release call during AutoRCT regeneration, one widens tag checks, and one overrides the limit
 * read for Rika.
 */
package com.dordalin.mixin.ai;

import com.dordalin.logic.rct.RctEligibilityService;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.procedures.AIActive2Procedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyReleasedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AIActive2ProcedureMixin
 *
 * <p>Logic is delegated to {@link RctEligibilityService}
 */
@Mixin(value = AIActive2Procedure.class, remap = false)
public class AIActive2ProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$pushRctContext(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        RctEligibilityService.pushContext(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jjaddon$popRctContext(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Pops what the HEAD hook pushed, so each execute call leaves the context stack as it
        // found it.
        RctEligibilityService.popContext();
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/KeyReverseCursedTechniqueOnKeyReleasedProcedure;execute(Lnet/minecraft/world/entity/Entity;)V"), remap = false, require = 0)
    private static void jjaddon$blockRctReleaseDuringAutoRct(Entity entity) {
        // Any exception in this check falls through to the normal release call, so a failure never
        // suppresses the release.
        try {
            // Skip if: AutoRCT is ON and player is regenerating (HP < Max HP)
            if (entity instanceof ServerPlayer sp) {
                if (PlayerPersistentData.getAutoRCT(sp) && sp.m_21223_() < sp.m_21233_()) {
                    return; // Block release - let AI handle cnt_reverse
                }
            }
        } catch (Throwable _ignore) {
        }

        // Normal case: allow release
        KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"), remap = false, require = 0)
    private static boolean jjaddon$extendRctTagCheck(EntityType<?> type,
            TagKey<EntityType<?>> tag) {
        // Computes the original tag result first; the service can only add a match through the OR
        // below, never remove one.
        boolean base = type.m_204039_(tag);
        Entity entity = RctEligibilityService.getContextEntity();
        // Outside an execute call no entity is pushed, so the check behaves exactly like the
        // original.
        if (entity == null)
            return base;
        if (RctEligibilityService.isRctTag(tag)) {
            return base || RctEligibilityService.isEligibleForTag(entity, tag);
        }
        return base;
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"), remap = false, require = 0)
    private static double jjaddon$ignoreRctLimitForRika(CompoundTag tag, String key) {
        // Instant return only for RikaEntity user to skip limit
        try {
            // Only the limit key is overridden. For a Rika context, reading "cnt_reverse_lim"
            // returns -1.0 whatever is stored, while every other key reads normally.
            if ("cnt_reverse_lim".equals(key)) {
                Entity ctx = RctEligibilityService.getContextEntity();
                if (RctEligibilityService.isRikaEntity(ctx))
                    return -1.0D;
            }
        } catch (Throwable ig) {
        }
        // Fallback original logic (or for non-entity context)
        try {
            // A null tag or a failing read yields 0.0 instead of throwing out of execute.
            return tag != null ? tag.m_128459_(key) : 0.0D;
        } catch (Throwable t) {
            return 0.0D;
        }
    }
}
