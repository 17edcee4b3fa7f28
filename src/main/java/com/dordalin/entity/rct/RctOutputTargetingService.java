/*
 * Decides whether reverse cursed technique output from a caster should affect a target, and
 * whether that target counts as hostile for that purpose. When the caster is a player, player
 * targets are judged by the caster's attack-target list in saved data. Other targets use
 * LogicAttackProcedure. A target marked CursedSpirit needs a hostile result and a different owner,
 * while an unmarked target needs a non-hostile result.
 */
package com.dordalin.entity.rct;

import com.dordalin.world.saveddata.AttackTargetSavedData;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class RctOutputTargetingService {

    private RctOutputTargetingService() {

    }

    public static boolean shouldTreatAsHostileForOutput(LevelAccessor world, Entity caster, Entity target) {
        if (world == null || caster == null || target == null) {
            return false;
        }
        boolean shouldApply = shouldApplyOutputToTarget(world, caster, target);
        boolean targetCursedSpirit = isCursedSpirit(target);
        // Cursed Spirit target -> hostile when output applies.
        // Normal target -> hostile when output does not apply.
        return targetCursedSpirit ? shouldApply : !shouldApply;
    }

    /**
     * Null input, or a caster aiming at itself, never receives output.
     */
    public static boolean shouldApplyOutputToTarget(LevelAccessor world, Entity caster, Entity target) {
        if (world == null || caster == null || target == null) {
            return false;
        }
        if (caster == target) {
            return false;
        }

        boolean targetCursedSpirit = isCursedSpirit(target);

        if (target instanceof Player playerTarget) {
            return shouldApplyToPlayerTarget(world, caster, playerTarget);
        }

        boolean hostile = LogicAttackProcedure.execute(world, caster, target);
        if (targetCursedSpirit) {
            return hostile && !isOwnedByCaster(caster, target);
        }
        return !hostile;
    }

    /**
     * A non-player caster ignores CursedSpirit status and uses only the inverted
     * LogicAttackProcedure result. A player caster reads the attack-target list from the saved
     * data of the level the server returns from m_129783_. Being listed means apply for a
     * CursedSpirit player and don't apply otherwise. Off a server level the result is false.
     */
    private static boolean shouldApplyToPlayerTarget(LevelAccessor world, Entity caster, Player target) {
        if (!(caster instanceof Player)) {
            return !LogicAttackProcedure.execute(world, caster, target);
        }

        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }

        AttackTargetSavedData data = AttackTargetSavedData.get(serverLevel.m_7654_().m_129783_());
        boolean listed = data.isTargetedBy(caster.m_20148_(), target.m_20148_());
        if (isCursedSpirit(target)) {
            return listed;
        }
        return !listed;
    }

    /**
     * Ownership is checked first through OwnableEntity, then through OWNER_UUID in persistent
     * data. That value is read in UUID form if present, otherwise as a string parsed to a UUID. A
     * missing, empty or unparsable value, or any thrown error, means not owned.
     */
    private static boolean isOwnedByCaster(Entity caster, Entity target) {
        UUID casterUuid = caster.m_20148_();
        if (casterUuid == null || target == null) {
            return false;
        }

        if (target instanceof OwnableEntity ownable) {
            UUID ownerUuid = ownable.m_21805_();
            if (casterUuid.equals(ownerUuid)) {
                return true;
            }
        }

        try {
            if (target.getPersistentData().m_128403_("OWNER_UUID")) {
                return casterUuid.equals(target.getPersistentData().m_128342_("OWNER_UUID"));
            }
            if (!target.getPersistentData().m_128441_("OWNER_UUID")) {
                return false;
            }
            String raw = target.getPersistentData().m_128461_("OWNER_UUID");
            if (raw == null || raw.isEmpty()) {
                return false;
            }
            return casterUuid.equals(UUID.fromString(raw));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any error while reading the flag counts as not a cursed spirit.
     */
    private static boolean isCursedSpirit(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            return entity.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
