/*
 * Wraps each run of the mod's reverse cursed technique AI procedure so the addon's rules apply
 * inside it. The entity being processed is pushed onto RctEligibilityService's context at entry
 * and popped at return. The redirects in between read that context, because the calls they replace
 * carry no entity of their own. During the run, the key-release call can be skipped while auto RCT
 * heals, and RCT tag checks can be widened. The stored limit can also be overridden for Rika, and
 * the attack-logic check that picks output targets is handed to RctOutputTargetingService.
 */
package com.dordalin.mixin.entity.ai;

import com.dordalin.entity.rct.RctEligibilityService;
import com.dordalin.entity.rct.RctOutputTargetingService;
import com.dordalin.system.util.PlayerPersistentData;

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
 * RCT 판정 컨텍스트 관리, 자동 RCT 중 해제 차단, 리카의 RCT 제한 무시 및 출력 대상 판정 재정의.
 */
@Mixin(value = AIActive2Procedure.class, remap = false)
public class AIActive2ProcedureMixin {


    /**
     * Pairs with the pop at RETURN; the redirects below read the entity pushed here through
     * getContextEntity, so it must be in place before they run.
     */
    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false
    )
    private static void jjaddon$pushRctContext(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        RctEligibilityService.pushContext(entity);
    }

    /**
     * Injected at each return of execute; removes the entity pushed at HEAD so it does not stay
     * visible to later, unrelated context reads.
     */
    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false
    )
    private static void jjaddon$popRctContext(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        RctEligibilityService.popContext();
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/KeyReverseCursedTechniqueOnKeyReleasedProcedure;execute(Lnet/minecraft/world/entity/Entity;)V"
            ),
            remap = false,
            require = 0
    )
    private static void jjaddon$blockRctReleaseDuringAutoRct(Entity entity) {
        // A player with auto RCT on and health below maximum keeps the technique going, because
        // the release procedure is simply not called. Any failure while reading the flag falls
        // through to the normal release.
        try {
            if (entity instanceof ServerPlayer sp) {

                if (PlayerPersistentData.getAutoRCT(sp) && sp.m_21223_() < sp.m_21233_()) {
                    return;
                }
            }
        } catch (Throwable ignored) { }

        KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"
            ),
            remap = false,
            require = 0
    )
	private static boolean jjaddon$extendRctTagCheck(
	        EntityType<?> type,
	        TagKey<EntityType<?>> tag
	) {
	    // Returns true only when a context entity exists, the tag is one of the RCT tags and the
	    // service finds the entity eligible for it. Otherwise the entity type's own tag check
	    // decides, so unrelated tag tests behave as before.
	    Entity entity = RctEligibilityService.getContextEntity();
	    if (entity != null
	            && RctEligibilityService.isRctTag(tag)
	            && RctEligibilityService.isEligibleForTag(entity, tag)) {
	        return true;
	    }
	
	    return type.m_204039_(tag);
	}

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"
            ),
            remap = false,
            require = 0
    )
    private static double jjaddon$ignoreRctLimitForRika(
            CompoundTag tag,
            String key
    ) {
        // Only the cnt_reverse_lim read is changed: for a Rika context entity it yields -1.0
        // instead of the stored value. Every other key, and any error in that test, goes to the
        // normal read, which gives 0.0 for a null tag or a failing read.
        try {
            if ("cnt_reverse_lim".equals(key)) {
                Entity ctx = RctEligibilityService.getContextEntity();
                if (RctEligibilityService.isRikaEntity(ctx)) {
                    return -1.0D;
                }
            }
        } catch (Throwable ignored) { }
        try {
            return tag != null ? tag.m_128459_(key) : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/LogicAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jjaddon$overrideRctOutputTargeting(
            LevelAccessor world,
            Entity caster,
            Entity target
    ) {
        // Caster and target are passed on unchanged, and the service's answer replaces the
        // attack-logic result that decides which entities the output acts on.
        return RctOutputTargetingService.shouldTreatAsHostileForOutput(
                world,
                caster,
                target
        );
    }

}
