/*
 * Injects at the start of TargetingConditions.m_26885_ and forces a false result in two cases,
 * otherwise letting the original check decide. A player that ReviveService reports as downed is
 * rejected for every attacker. An attacker flagged Shikigami or CursedSpirit on a server level may
 * target a player only when AttackTargetSavedData records that player as targeted by the
 * attacker's owner.
 */
package com.dordalin.mixin.entity.ai;

import com.dordalin.entity.revive.ReviveService;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects downed players as targets, and keeps shikigami and cursed spirits
 * from targeting players their owner has not marked as a target.
 */
@Mixin(TargetingConditions.class)
public class TargetingConditionsMixin {

    /**
     * Setting a return value cancels the original check; returning without one leaves its result
     * as it is.
     */
    @Inject(method = "m_26885_", at = @At("HEAD"), cancellable = true, remap = false)
    private void jja$rejectDownedPlayers(
            LivingEntity attacker,
            LivingEntity target,
            CallbackInfoReturnable<Boolean> cir) {

        if (target instanceof Player player) {
            if (ReviveService.isDowned(player)) {
                cir.setReturnValue(false);
                return;
            }
        }

        // Everything after the downed check sits in a try, so any failure leaves the original
        // result.
        try {
            boolean isShikigami = false;
            try {
                isShikigami = attacker.getPersistentData().m_128471_("Shikigami");
            } catch (Throwable ignored) {
            }
            // Either persistent flag marks the attacker as owned; with neither set, the check is
            // left untouched.
            try {
                if (!isShikigami)
                    isShikigami = attacker.getPersistentData().m_128471_("CursedSpirit");
            } catch (Throwable ignored) {
            }
            if (!isShikigami)
                return;

            if (!(target instanceof Player playerTarget))
                return;
            if (!(attacker.m_9236_() instanceof ServerLevel server))
                return;

            UUID ownerId = null;
            try {
                // OWNER_UUID may be stored as a UUID tag or as a string; a missing key or an empty
                // or malformed string leaves ownerId null, and then no restriction applies.
                if (attacker.getPersistentData().m_128403_("OWNER_UUID"))
                    ownerId = attacker.getPersistentData().m_128342_("OWNER_UUID");
                else if (attacker.getPersistentData().m_128441_("OWNER_UUID")) {
                    String raw = attacker.getPersistentData().m_128461_("OWNER_UUID");
                    if (raw != null && !raw.isEmpty())
                        ownerId = UUID.fromString(raw);
                }
            } catch (Throwable ignored) {
            }

            if (ownerId != null) {
                // The saved data is read from the level that server.m_7654_().m_129783_() returns,
                // not from the attacker's own level.
                AttackTargetSavedData data = AttackTargetSavedData
                        .get(server.m_7654_().m_129783_());
                if (!data.isTargetedBy(ownerId, playerTarget.m_20148_())) {
                    cir.setReturnValue(false);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
