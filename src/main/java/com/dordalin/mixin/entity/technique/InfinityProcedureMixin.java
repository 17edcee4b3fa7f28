/*
 * Takes over the Infinity procedure for players that GojoSixEyesService.isGojoWithoutSixEyes
 * accepts; any other entity falls through to the original procedure unchanged. For an accepted
 * player the original body never runs. If Brain Damage is at amplifier 3 or higher, the player
 * only gets a "dont_use" message. Otherwise the "infinity" flag is forced on and "skill" is zeroed
 * in persistent data, and the new state is reported in chat.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.InfinityProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InfinityProcedure.class, remap = false)
public class InfinityProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dordalin$holdInfinityForNoSixEyesGojo(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) return;
        // Amplifiers are zero-based, so 3 means the fourth level of Brain Damage.
        if (hasBrainDamageAmplifierAtLeast(player, 3)) {
            if (!player.m_9236_().m_5776_()) {
                // Passing true shows the text on the action bar rather than in chat.
                player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
            }
            ci.cancel();
            return;
        }
        // Infinity is written as true rather than toggled, so calling this again keeps it on.
        entity.getPersistentData().m_128379_("infinity", true);
        entity.getPersistentData().m_128347_("skill", 0.0D);
        if (!player.m_9236_().m_5776_()) {
            // The flag is read back just after being set, so this message always ends in "true".
            player.m_5661_(Component.m_237113_(Component.m_237115_("jujutsu.technique.infinity").getString()
                    + ": " + entity.getPersistentData().m_128471_("infinity")), false);
        }
        // Cancelling at HEAD skips the whole original body, even though Infinity was already set
        // above.
        ci.cancel();
    }

    private static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
        return InfinityProcedureHookService.hasBrainDamageAmplifierAtLeast(
                player, minAmplifier);
    }

    private static final class InfinityProcedureHookService {
        /**
         * A missing registry object or any thrown error counts as "no brain damage", so Infinity
         * is still allowed.
         */
        public static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
            try {
                MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
                if (brainDamage == null) return false;
                MobEffectInstance effect = player.m_21124_(brainDamage);
                return effect != null && effect.m_19564_() >= minAmplifier;
            } catch (Throwable ignored) {
                return false;
            }
        }

    }
}
