/*
 * Runs cleanup for server players after the original procedure finishes, when the technique key is
 * released. It releases the Gojo teleport charge. Then, for Gojo without Six Eyes, it turns
 * infinity off (the flag, the skill value and the effect) and reports the new state. Finally it
 * clears the pressed slot and the Geto summon name override. Each of the last three steps has its
 * own catch-all, so a failure in one does not stop the ones after it.
 */
package com.dordalin.mixin.event.key;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.technique.GojoTeleportTechniqueService;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs addon cleanup when the technique key is released.
 */
@Mixin(value = KeyStartTechniqueOnKeyReleasedProcedure.class, remap = false)
public class KeyStartTechniqueOnKeyReleasedProcedureMixin {

    /**
     * Hooks the end of {@link KeyStartTechniqueOnKeyReleasedProcedure#execute(Entity)} on the server:
     * releases the teleport charge, turns off infinity for Gojo without Six Eyes,
     * and clears the pressed slot and summon name override.
     */
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"), remap = false)
    private static void jja$onKeyReleased(Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player))
            return;
        // The hook also returns early when player.m_9236_().m_5776_() is true.
        if (player.m_9236_().m_5776_())
            return;

        // This call sits outside any try, so an exception here skips all of the cleanup below.
        GojoTeleportTechniqueService.releaseCharge(player);

        try {
            if (GojoSixEyesService.isGojoWithoutSixEyes(player)) {
                boolean wasInfinity = player.getPersistentData().m_128471_("infinity");
                MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
                boolean hadInfinityEffect = infinity != null && player.m_21023_(infinity);
                // Acting when either the flag or the effect is present also clears the other one,
                // which keeps the two in step.
                if (wasInfinity || hadInfinityEffect) {
                    player.getPersistentData().m_128379_("infinity", false);
                    player.getPersistentData().m_128347_("skill", 0.0);
                    if (hadInfinityEffect) {
                        player.m_21195_(infinity);
                    }
                    // The message reads the flag after it was set to false just above, so it
                    // always shows false.
                    player.m_5661_(
                            Component.m_237113_(
                                    Component.m_237115_("jujutsu.technique.infinity").getString()
                                            + ": " + player.getPersistentData().m_128471_("infinity")),
                            false);
                }
            }
        } catch (Throwable ignored) {
        }

        // Clear slot key pressed state
        try {
            // A negative slot is what the select hook treats as no pressed slot.
            PlayerPersistentData.setInt(player, "slot_key_pressed_slot", -1);
        } catch (Throwable ignored) {}

        // Clear the Geto summon name override
        try {
            player.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE");
        } catch (Throwable ignored) {}
    }
}
