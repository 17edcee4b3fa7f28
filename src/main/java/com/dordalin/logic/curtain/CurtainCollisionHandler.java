package com.dordalin.logic.curtain;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.saveddata.AttackTargetSavedData;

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
 * Handles collision logic for Curtain blocks.
 * Determines if an entity can pass through specific Curtain blocks.
 */
public final class CurtainCollisionHandler {

    private CurtainCollisionHandler() {}

    /**
     * Checks if an entity can pass through a curtain block.
     * 
     * Rules for passage (in order of priority):
     * 1. The caster who created the curtain can always pass
     * 2. Entities owned by the caster (using OWNER_UUID persistent data or OwnableEntity) can pass
     * 3. Living entities with Physical Gifted effect level 4+ can always pass
     * 4. Attack targets (players the caster targeted) are blocked
     * 5. Non-players who aren't owned by the caster are blocked
     * 
     * @param entity The entity attempting to pass through the curtain
     * @param curtainBe The curtain block entity being checked
     * @return true if the entity can pass through, false otherwise
     */
    public static boolean canPassThrough(Entity entity, CurtainBlockEntity curtainBe) {
        // A null entity or curtain is treated as blocked, never passable.
        if (entity == null || curtainBe == null) return false;
        
        UUID casterUuid = curtainBe.getCasterUuid();
        // A curtain with no recorded caster lets nothing through, not even its creator, because
        // every later rule compares against this UUID.
        if (casterUuid == null) return false;

        // 1. Caster always passes
        if (entity.m_20148_().equals(casterUuid)) return true;

        // 2. Check if entity is owned by the caster (using both OWNER_UUID and OwnableEntity)
        if (isOwnedByCaster(entity, casterUuid)) return true;

        // 3. Living entities with Physical Gifted Lv4+ always pass
        if (entity instanceof LivingEntity living) {
            // Any failure looking up or reading the effect is swallowed, so evaluation falls
            // through to the player and non-player rules instead of throwing.
            try {
                MobEffect effect = JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get();
                if (effect != null) {
                    MobEffectInstance inst = living.m_21124_(effect);
                    if (inst != null && inst.m_19564_() >= 4) return true;
                }
            } catch (Throwable e) {
            }
        }

        // 4. Players: only attack target is blocked
        if (entity instanceof Player player) {
            // Any error while reading the target record counts as not targeted, so the player
            // passes.
            if (isAttackTarget(player, casterUuid)) return false;
            return true;
        }

        // 5. Non-players not owned by caster are blocked
        return false;
    }

    /**
     * Checks if the entity is owned by the caster.
     * Checks both the OwnableEntity owner and the OWNER_UUID persistent data.
     */
    private static boolean isOwnedByCaster(Entity entity, UUID casterUuid) {
        // OWNER_UUID is compared as text against the UUID's canonical string form, so a
        // differently formatted string never matches.
        String casterUuidStr = casterUuid.toString();
        
        // Check String in persistent data
        try {
            if (entity.getPersistentData().m_128441_("OWNER_UUID")) {
                String ownerUuidStr = entity.getPersistentData().m_128461_("OWNER_UUID");
                if (casterUuidStr.equals(ownerUuidStr)) return true;
            }
        } catch (Throwable e) {
        }
        
        // Check OwnableEntity interface
        if (entity instanceof OwnableEntity ownable) {
            UUID ownerUuid = ownable.m_21805_();
            if (ownerUuid != null && ownerUuid.equals(casterUuid)) return true;
        }
        
        return false;
    }

    /**
     * Checks if this player is targeted for attack by the caster.
     */
    private static boolean isAttackTarget(Player player, UUID casterUuid) {
        if (player == null || casterUuid == null) return false;
        
        try {
            // Outside a ServerLevel no target data is read, so the player is never treated as a
            // target there.
            if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;
            AttackTargetSavedData data = AttackTargetSavedData.get(serverLevel.m_7654_().m_129783_());
            return data.isTargetedBy(casterUuid, player.m_20148_());
        } catch (Throwable e) {
            return false;
        }
    }
}
