/*
 * Decides whether an entity may pass through a curtain block entity by applying checks in order.
 * The caster passes. So do entities whose persistent OWNER_UUID string or OwnableEntity owner
 * matches the caster, and living entities whose physical-gifted effect has an m_19564_ value of 4
 * or more. Last, players pass unless AttackTargetSavedData records them as targeted by the caster.
 * Anything else, or a curtain with no caster, is blocked, and exceptions inside each check count
 * as a non-match.
 */
package com.dordalin.world.curtain;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Decides which entities may pass through a curtain: the caster, entities owned by the caster,
 * holders of a strong physical-gifted effect, and players the caster is not targeting.
 */
public final class CurtainCollisionHandler {
    private CurtainCollisionHandler() {
    }

    public static boolean canPassThrough(Entity entity, CurtainBlockEntity curtainBe) {
        if (entity == null || curtainBe == null) {
            return false;
        }

        UUID casterUuid = curtainBe.getCasterUuid();
        if (casterUuid == null) {
            return false;
        }

        // Compares the entity's own UUID against the caster's.
        if (entity.m_20148_().equals(casterUuid)) {
            return true;
        }

        if (isOwnedByCaster(entity, casterUuid)) {
            return true;
        }

        if (entity instanceof LivingEntity living) {
            try {
                MobEffect effect = JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get();
                if (effect != null) {
                    MobEffectInstance inst = living.m_21124_(effect);
                    // A missing effect, a value below 4, or any exception falls through to the
                    // player check.
                    if (inst != null && inst.m_19564_() >= 4) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Because the earlier checks return first, a targeted player who is owned by the caster or
        // holds the strong effect still passes. Non-player mobs that reach this point are blocked.
        if (entity instanceof Player player) {
            if (isAttackTarget(player, casterUuid)) {
                return false;
            }
            return true;
        }

        return false;
    }

    private static boolean isOwnedByCaster(Entity entity, UUID casterUuid) {
        String casterUuidStr = casterUuid.toString();

        try {
            // The persistent-data string is checked first; either it or the OwnableEntity owner
            // matching is enough.
            if (entity.getPersistentData().m_128441_("OWNER_UUID")) {
                String ownerUuidStr = entity.getPersistentData().m_128461_("OWNER_UUID");
                if (casterUuidStr.equals(ownerUuidStr)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        if (entity instanceof OwnableEntity ownable) {
            UUID ownerUuid = ownable.m_21805_();
            if (ownerUuid != null && ownerUuid.equals(casterUuid)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isAttackTarget(Player player, UUID casterUuid) {
        if (player == null || casterUuid == null) {
            return false;
        }
        try {
            // On a non-server level the player counts as not targeted, so canPassThrough lets them
            // through.
            if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
                return false;
            }
            // The target record is read from the server's m_129783_ level rather than from the
            // player's current level.
            AttackTargetSavedData data = AttackTargetSavedData.get(serverLevel.m_7654_().m_129783_());
            return data.isTargetedBy(casterUuid, player.m_20148_());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
