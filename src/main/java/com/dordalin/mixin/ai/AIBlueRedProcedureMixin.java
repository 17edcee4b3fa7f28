package com.dordalin.mixin.ai;

import com.dordalin.logic.ZoneUtils;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.AIBlueRedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicOwnerExistProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * BlueRedProcedure Mixin
 *
 * <p>Attaches to AIBlueRedProcedure.execute() @ModifyConstant: 18 -> Zone-adjusted threshold @Redirect: Treat
 * m_6084_() as true while the owner is Z-charging
 */
@Mixin(value = AIBlueRedProcedure.class, remap = false)
public class AIBlueRedProcedureMixin {

    /**
     * Modify the threshold for Blue expansion decision based on the owner's Zone effect.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 18.0),
            remap = false,
            require = 0)
    private static double jja$adjustDespawnThresholdForZone(double original, LevelAccessor world, Entity entity) {
        // The threshold stays at its original value unless the owner resolves to a living entity;
        // ZoneUtils decides the adjustment.
        Entity owner = getOwner(entity);
        if (owner instanceof LivingEntity livingOwner) {
            return ZoneUtils.getAdjustedThreshold(original, livingOwner);
        }
        return original;
    }

    /**
     * Keep Blue active while charging (Z held). Base method: m_6084_() = isAlive()
     *
     * <p>Returns true if Z is being held OR if entity is alive (base logic).
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6084_()Z"),
            remap = false)
    private static boolean jja$ignoreBlockContactWhileCharging(Entity entity) {
        // A null entity counts as not alive. A Blue that isn't alive is reported alive only while
        // its owner's PRESS_Z flag is set, keeping it active during charging.
        boolean original = entity != null && entity.m_6084_();
        if (original)
            return true; // Already alive - allow normal operation

        Entity owner = getOwner(entity);
        if (owner instanceof LivingEntity living) {
            try {
                boolean pressZ = living.getPersistentData().m_128471_("PRESS_Z");
                return pressZ; // True only if charging
            } catch (Throwable t) {
                return original;
            }
        }
        return original;
    }

    /** Get owner entity of Blue */
    private static Entity getOwner(Entity entity) {
        if (entity == null)
            return null;
        LevelAccessor world = entity.m_9236_();

        // Yields null off the server, without an owner record or UUID string, or when the UUID is
        // malformed.
        try {
            if (!LogicOwnerExistProcedure.execute(world, entity))
                return null;
            String uuid = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid == null || uuid.isEmpty())
                return null;
            if (!(world instanceof ServerLevel serverLevel))
                return null;
            return serverLevel.m_8791_(UUID.fromString(uuid));
        } catch (Throwable t) {
            return null;
        }
    }
}
