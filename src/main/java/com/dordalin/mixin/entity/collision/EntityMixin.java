/*
 * Makes a RabbitEscapeEntity and its owner report no collision with each other, but only for
 * owners marked as opted out in AttackTargetOptOutSavedData. A HEAD hook on Entity tests the pair
 * in both orders, since either entity may be the one whose method runs. Each order goes through
 * the nested service: type check, then the server-side opt-out lookup, then the owner match
 * against the rabbit's persistent data. Any failed step or thrown error counts as no match, so the
 * original method runs unchanged.
 */
package com.dordalin.mixin.entity.collision;

import com.dordalin.world.saveddata.AttackTargetOptOutSavedData;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks collision between a {@link RabbitEscapeEntity} and its own owner.
 *
 * <p>Only blocks collision when ALL of:
 * <ul>
 *   <li>one of the two entities is a {@link RabbitEscapeEntity}, and the other is its owner</li>
 *   <li>the owner has an explicit opt-out (see {@link AttackTargetOptOutSavedData})</li>
 * </ul>
 * Default rabbit behavior (no opt-out) is unchanged.
 */
@Mixin(Entity.class)
public class EntityMixin {

    /**
     * require = 0 lets the mixin load even if m_7337_ is not found; the hook then does nothing.
     */
    @Inject(method = "m_7337_", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjaddon$preventRabbitOwnerCollision(Entity other, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity)(Object)this;
        if (other == null) return;
        if (shouldIgnoreOwnerCollision(self, other) || shouldIgnoreOwnerCollision(other, self)) {
            // Setting a return value cancels the rest of the original method for this pair.
            cir.setReturnValue(false);
        }
    }

    private static boolean shouldIgnoreOwnerCollision(Entity rabbit, Entity owner) {
        return EntityHookService.shouldIgnoreOwnerCollision(rabbit, owner);
    }

    private static boolean isExplicitlyOptedOut(Entity owner, Entity rabbit) {
        return EntityHookService.isExplicitlyOptedOut(owner, rabbit);
    }

    private static boolean isRabbitOwnedBy(Entity rabbit, Entity owner) {
        return EntityHookService.isRabbitOwnedBy(rabbit, owner);
    }

    private static final class EntityHookService {
        public static boolean shouldIgnoreOwnerCollision(Entity rabbit, Entity owner) {
            if (!(rabbit instanceof RabbitEscapeEntity)) return false;
            // The opt-out lookup runs before the owner match, so no rabbit NBT is read for owners
            // without an opt-out.
            if (!isExplicitlyOptedOut(owner, rabbit)) return false;
            return isRabbitOwnedBy(rabbit, owner);
        }

        public static boolean isExplicitlyOptedOut(Entity owner, Entity rabbit) {
            if (owner == null || rabbit == null) return false;
            // Only a server level holds the saved data, so on the client this returns false and
            // the hook changes nothing there.
            if (!(owner.m_9236_() instanceof ServerLevel level)) return false;
            try {
                return AttackTargetOptOutSavedData.get(level).isOptedOut(owner.m_20148_(), owner.m_20148_());
            } catch (Throwable t) {
                return false;
            }
        }

        public static boolean isRabbitOwnedBy(Entity rabbit, Entity owner) {
            if (owner == null) return false;
            try {
                CompoundTag data = rabbit.getPersistentData();
                if (data.m_128403_("OWNER_UUID")) {
                    UUID uuid = data.m_128342_("OWNER_UUID");
                    return uuid.equals(owner.m_20148_());
                }
                // Fall back to an owner UUID stored as a string
                String raw = data.m_128461_("OWNER_UUID");
                // Reached only when no UUID-form entry exists; an empty string returns false
                // rather than being compared.
                return !raw.isEmpty() && raw.equals(owner.m_20149_());
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
