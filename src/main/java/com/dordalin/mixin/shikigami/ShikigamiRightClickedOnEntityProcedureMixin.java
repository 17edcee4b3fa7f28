package com.dordalin.mixin.shikigami;

import com.dordalin.logic.mahito.MahitoAutoCollectionService;
import com.jujutsutweaks.utils.HostPredicates;

import net.mcreator.jujutsucraft.procedures.ShikigamiRightClickedOnEntityProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ShikigamiRightClickedOnEntityProcedure mixin.
 *
 * 1) Immediate conversion: a sneaking technique-15 player right-clicking a target flagged
 *    "jjaddon_transfigured_recent" gets the OWNER_UUID read replaced by the player's UUID.
 *
 * 2) Forced sneak: the procedure's sneak check reports true when the player has Force Collect enabled,
 *    or when a technique-15 server player with the auto-collection advancement right-clicks a flagged target.
 *
 * Per-call data is kept in ThreadLocals set at HEAD and cleared at RETURN.
 */
@Mixin(value = ShikigamiRightClickedOnEntityProcedure.class, remap = false)
public class ShikigamiRightClickedOnEntityProcedureMixin {

    /**
     * Per-call state is set at HEAD and read by the redirects. HEAD overwrites all three on every
     * call, so values left behind by a call that ended in an exception do not carry over.
     */
    private static final ThreadLocal<Boolean> JJA_ALLOW_MAHITO_AUTOCOLLECT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> JJA_FORCE_SHIFT_FOR_THIS_CALL = new ThreadLocal<>();
    private static final ThreadLocal<Entity>  JJA_SOURCEENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        JJA_SOURCEENTITY.set(sourceentity);

        // Both decisions are made once, before the procedure body runs. A sneak state that changes
        // during the call does not change them.
        boolean allow = shouldAllowImmediateConversion(entity, sourceentity);
        JJA_ALLOW_MAHITO_AUTOCOLLECT.set(allow);

        boolean force = shouldForceShift(entity, sourceentity);
        JJA_FORCE_SHIFT_FOR_THIS_CALL.set(force);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        JJA_SOURCEENTITY.remove();
        JJA_ALLOW_MAHITO_AUTOCOLLECT.remove();
        JJA_FORCE_SHIFT_FOR_THIS_CALL.remove();
    }

    /**
     * When immediate conversion is allowed for this call, the OWNER_UUID read returns the source player's UUID.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128461_(Ljava/lang/String;)Ljava/lang/String;"),
            remap = false
    )
    private static String jja$allowMahitoOwnerOverride(CompoundTag tag, String key) {
        // Only OWNER_UUID reads are altered. Every other getString call in execute passes through
        // unchanged.
        if ("OWNER_UUID".equals(key) && Boolean.TRUE.equals(JJA_ALLOW_MAHITO_AUTOCOLLECT.get())) {
            Entity source = JJA_SOURCEENTITY.get();
            if (source != null) {
                // The string form of the source entity's UUID, so later comparisons in execute see
                // the player as the owner.
                return source.m_20149_();
            }
        }
        return tag.m_128461_(key);
    }


    /**
     * require = 0: if the call site is not found, the redirect is skipped instead of failing.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6144_()Z"),
            remap = false,
            require = 0
    )
    private static boolean jja$forceShift(Entity entity) {
        // Force "sneaking" for this call when enabled
        if (Boolean.TRUE.equals(JJA_FORCE_SHIFT_FOR_THIS_CALL.get())) {
            // This applies to every sneak check in execute, whichever entity it is called on.
            return true;
        }
        // Otherwise vanilla behavior
        return entity != null && entity.m_6144_();
    }

    /**
     * Immediate conversion requires a sneaking technique-15 player and a target flagged
     * "jjaddon_transfigured_recent".
     */
    private static boolean shouldAllowImmediateConversion(Entity target, Entity sourceEntity) {
        // The order matters: a player who is not sneaking is rejected before the technique lookup
        // is attempted.
        if (!(sourceEntity instanceof Player player)) return false;

        // Only sneaking players can convert.
        if (!player.m_6144_()) {
            return false;
        }

        // Requires technique 15
        try {
            if (!HostPredicates.isPlayerTechnique(player, 15.0)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        if (target == null) {
            return false;
        }

        boolean flag;
        try {
            // A missing flag reads as false.
            flag = target.getPersistentData().m_128471_("jjaddon_transfigured_recent");
        } catch (Throwable ignored) {
            return false;
        }

        return flag;
    }

    private static boolean shouldForceShift(Entity target, Entity sourceEntity) {
        if (!(sourceEntity instanceof Player player)) return false;

        // Force Collect enabled: always treat as sneaking
        try {
            // Force Collect wins before any other check, so it applies with a null target and any
            // technique.
            if (MahitoAutoCollectionService.isForceCollect(player)) {
                return true;
            }
        } catch (Throwable ignored) {}

        if (target == null) return false;

        // Requires technique 15
        try {
            if (!HostPredicates.isPlayerTechnique(player, 15.0)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        // The advancement check needs a ServerPlayer, so client-side players are never forced
        // here.
        if (!(sourceEntity instanceof ServerPlayer sp)) return false;

        // Must have the global auto-collection gate
        if (!MahitoAutoCollectionService.hasAutoCollectionAdv(sp)) {
            return false;
        }

        // Only if the target is flagged as recently transfigured
        boolean flag;
        try {
            flag = target.getPersistentData().m_128471_("jjaddon_transfigured_recent");
        } catch (Throwable ignored) {
            return false;
        }
        return flag;
    }
}
