package com.dordalin.mixin.entity;

import com.dordalin.saveddata.AttackTargetOptOutSavedData;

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
 * Mixin to disable collision between a Rabbit Escape entity and its owner
 * when the owner has an opt-out entry in the attack-target settings.
 */
@Mixin(Entity.class)
public class RabbitEscapeCollisionMixin {

    /**
     * With require = 0, loading does not fail if canCollideWith is not found. The hook is then
     * silently absent.
     */
    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjaddon$preventRabbitOwnerCollision(Entity other, CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not an Entity subtype at compile
        // time.
        Entity self = (Entity) (Object) this;

        // Safety check for null
        if (other == null) return;

        // Note: canCollideWith is called on 'this' with 'other'.
        // If this=Rabbit, other=Player -> Rabbit checking if it can hit Player.
        // If this=Player, other=Rabbit -> Player checking if it can hit Rabbit.
        // Both directions are checked.

        if (shouldIgnoreOwnerCollision(self, other) ||
                shouldIgnoreOwnerCollision(other, self)) {
            // Setting a return value at HEAD of a cancellable inject skips the original method, so
            // the pair never collides.
            cir.setReturnValue(false);
        }
    }

    /**
     * Checks if the collision should be ignored because the rabbit belongs to the owner
     * AND the owner has explicitly opted out.
     */
    private static boolean shouldIgnoreOwnerCollision(Entity rabbit, Entity owner) {
        // Check if it is actually a Rabbit Escape entity class
        if (!(rabbit instanceof RabbitEscapeEntity)) return false;

        // The opt-out lookup runs before the ownership read. Entities that are not opted out never
        // have their tag data read.
        if (!isExplicitlyOptedOut(owner, rabbit)) {
            // Without an explicit opt-out the default collision stays.
            return false;
        }

        return isRabbitOwnedBy(rabbit, owner);
    }

    /**
     * Checks whether the owner has an opt-out entry in the attack-target saved data.
     */
    private static boolean isExplicitlyOptedOut(Entity owner, Entity rabbit) {
        if (owner == null || rabbit == null) return false;

        if (owner.m_9236_() instanceof ServerLevel sl) {
            try {
                // The saved-data entry is looked up with the owner's UUID in both arguments.
                return AttackTargetOptOutSavedData.get(sl)
                        .isOptedOut(owner.m_20148_(), owner.m_20148_());
            } catch (Throwable ignored) {
                // Failsafe: do not block behavior if data isn't ready
            }
        }
        // Client-side levels and any lookup failure land here, which leaves default collision in
        // place.
        return false;
    }

    /**
     * Helper to check ownership logic safely.
     */
    private static boolean isRabbitOwnedBy(Entity rabbit, Entity owner) {
        if (owner == null) return false;

        try {
            CompoundTag data = rabbit.getPersistentData();
            // Two stored forms of OWNER_UUID are accepted. The string form is tried only when the
            // first form is absent.
            if (data.m_128403_("OWNER_UUID")) {
                UUID uuid = data.m_128342_("OWNER_UUID");
                return uuid.equals(owner.m_20148_());
            } else {
                String raw = data.m_128461_("OWNER_UUID");
                // An empty string never matches, so an entity with no owner tag is never treated
                // as owned.
                return !raw.isEmpty() && raw.equals(owner.m_20149_());
            }
        } catch (Throwable ignored) {
            // ignore errors
        }
        return false;
    }
}
