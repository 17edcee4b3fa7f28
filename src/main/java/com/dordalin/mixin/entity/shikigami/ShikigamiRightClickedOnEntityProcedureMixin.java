/*
 * Changes how the shikigami right-click procedure reads its owner tag and its sneak check. At the
 * start of each execute call, the HEAD hook records the clicker and two flags in thread-locals,
 * computed by the inner service. The two redirects read those values during the call, and the
 * RETURN hook clears them. When conversion is allowed, every OWNER_UUID read returns the clicker's
 * UUID. When shift is forced, every sneak check inside execute reports true, whichever entity is
 * asked.
 */
package com.dordalin.mixin.entity.shikigami;

import com.dordalin.entity.mahito.MahitoAutoCollectionService;
import com.jujutsutweaks.system.util.HostPredicates;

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
 * ShikigamiRightClickedOnEntityProcedure (JJK MCreator) mixin.
 *
 * Adds for JJA:
 * - Override "OWNER_UUID" with the clicker's UUID when a sneaking technique-15 player clicks a recently transfigured entity.
 * - Force "Shift held" behavior for the proc's internal check (forced collect, or auto-collection advancement on a recently transfigured entity).
 */
@Mixin(value = ShikigamiRightClickedOnEntityProcedure.class, remap = false)
public class ShikigamiRightClickedOnEntityProcedureMixin {

    // ThreadLocals to avoid cross-call interference
    private static final ThreadLocal<Boolean> JJA_ALLOW_IMMEDIATE_OWNER = new ThreadLocal<Boolean>();
    /**
     * Holds no initial value, so a read outside an execute call gives null, and the Boolean.TRUE
     * comparisons treat that as off.
     */
    private static final ThreadLocal<Boolean> JJA_FORCE_SHIFT = new ThreadLocal<Boolean>();
    /**
     * The clicker for the current call, kept so the OWNER_UUID redirect can return its UUID.
     */
    private static final ThreadLocal<Entity> JJA_SOURCE = new ThreadLocal<Entity>();

    /* =========================================================
       1) Pre-evaluate flags (HEAD)
       ========================================================= */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        JJA_SOURCE.set(sourceentity);
        // Both flags are computed once at HEAD, so changes to sneaking or tags made later in the
        // same execute call are not seen by the redirects.
        JJA_ALLOW_IMMEDIATE_OWNER.set(Boolean.valueOf(shouldAllowImmediateConversion(entity, sourceentity)));
        JJA_FORCE_SHIFT.set(Boolean.valueOf(shouldForceShift(entity, sourceentity)));
    }

    /* =========================================================
       Cleanup (RETURN)
       ========================================================= */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        // Clearing on return keeps a clicker and its flags from carrying over into a later call on
        // the same thread.
        JJA_SOURCE.remove();
        JJA_ALLOW_IMMEDIATE_OWNER.remove();
        JJA_FORCE_SHIFT.remove();
    }

    /* =========================================================
       2) OWNER_UUID override (child tag read by this proc)
       ========================================================= */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128461_(Ljava/lang/String;)Ljava/lang/String;"
            ),
            remap = false
    )
    private static String jja$allowMahitoOwnerOverride(CompoundTag tag, String key) {
        // If proc asks for OWNER_UUID and immediate conversion is allowed,
        // override with the CURRENT clicker's UUID.
        if ("OWNER_UUID".equals(key) && Boolean.TRUE.equals(JJA_ALLOW_IMMEDIATE_OWNER.get())) {
            // With conversion allowed but no recorded source, the method falls through to the
            // stored tag value.
            Entity source = JJA_SOURCE.get();
            if (source != null) {
                return source.m_20149_();
            }
        }

        // Otherwise, return the REAL tag value (including String OR IntArray stored as UUID)
        String value = tag.m_128461_(key);

        // If OWNER_UUID exists but stored as IntArray, String read will return "" -> convert it.
        if ("OWNER_UUID".equals(key) && (value == null || value.isEmpty())) {
            // A UUID stored as an int array has no string form under this key, so the string read
            // comes back empty; the UUID read turns it into the usual hyphenated text.
            try {
                if (tag.m_128403_(key)) {
                    return tag.m_128342_(key).toString();
                }
            } catch (Throwable ignored) {}
        }

        // Keys other than OWNER_UUID pass through unchanged, so every other string read in execute
        // behaves as before.
        return value;
    }

    /* =========================================================
       3) Force "Shift held" for this proc's internal check
       ========================================================= */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;m_6144_()Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$forceShift(Entity entity) {
        // A forced result answers true for every entity the procedure checks, not only the
        // clicker.
        if (Boolean.TRUE.equals(JJA_FORCE_SHIFT.get())) {
            return true;
        }
        // Null entities count as not sneaking instead of throwing.
        return entity != null && entity.m_6144_();
    }

    /* =========================================================
       Helpers
       ========================================================= */

    private static boolean shouldAllowImmediateConversion(Entity entity, Entity sourceentity) {
        return ShikigamiRightClickedOnEntityProcedureHookService.shouldAllowImmediateConversion(entity, sourceentity);
    }

    private static boolean shouldForceShift(Entity entity, Entity sourceentity) {
        return ShikigamiRightClickedOnEntityProcedureHookService.shouldForceShift(entity, sourceentity);
    }

    // Inner service
    private static final class ShikigamiRightClickedOnEntityProcedureHookService {
        public static boolean shouldAllowImmediateConversion(Entity entity, Entity sourceentity) {
            if (!(sourceentity instanceof Player p)) return false;
            // Conversion requires the clicker to be sneaking, unlike the force-shift path.
            if (!p.m_6144_()) return false;

            try {
                // Any exception from the technique lookup counts as not having technique 15.
                if (!HostPredicates.isPlayerTechnique(p, 15.0)) return false;
            } catch (Throwable ignored) {
                return false;
            }

            if (entity == null) return false;

            try {
                // A target without this boolean tag reads as false, so only entities marked as
                // recently transfigured qualify.
                return entity.getPersistentData().m_128471_("jjaddon_transfigured_recent");
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static boolean shouldForceShift(Entity entity, Entity sourceentity) {
            if (!(sourceentity instanceof Player p)) return false;

            try {
                // Force-collect wins before the target or technique are checked, so it applies
                // even when the target is null.
                if (MahitoAutoCollectionService.isForceCollect(p)) {
                    return true;
                }
            } catch (Throwable ignored) {}

            if (entity == null) return false;

            try {
                if (!HostPredicates.isPlayerTechnique(p, 15.0)) return false;
            } catch (Throwable ignored) {
                return false;
            }

            // The advancement lookup needs a ServerPlayer, so a non-server Player fails here.
            if (!(sourceentity instanceof ServerPlayer sp)) return false;
            if (!MahitoAutoCollectionService.hasAutoCollectionAdv(sp)) return false;

            try {
                return entity.getPersistentData().m_128471_("jjaddon_transfigured_recent");
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
