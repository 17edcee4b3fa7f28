/*
 * Wraps the host's reverse cursed technique key procedure so its checks know which entity is being
 * processed and so runs started by auto-RCT behave differently. At the head the entity is given to
 * RctEligibilityService.pushContext and at return popContext removes it; a second head hook may
 * cancel the run for downed players or low-power auto-RCT players, popping the context itself.
 * While MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT holds TRUE, redirects hide the cursed
 * technique effect, read "skill" as zero and drop the button click sound. The entity-type tag
 * check also accepts entities RctEligibilityService finds eligible for an RCT tag.
 */
package com.dordalin.mixin.entity.rct;

import com.dordalin.entity.rct.RctEligibilityService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyReverseCursedTechniqueOnKeyPressedProcedure.class, remap = false)
public class KeyReverseCursedTechniqueOnKeyPressedProcedureMixin {
    
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$pushRctContext(Entity entity, CallbackInfo ci) {
        RctEligibilityService.pushContext(entity);
    }
    
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jjaddon$popRctContext(Entity entity, CallbackInfo ci) {
        // This pop only runs when execute reaches a normal return; a cancelled execute skips it,
        // which is why the gate below pops on its own.
        RctEligibilityService.popContext();
    }
    
    
    // ─── Downed and low-curse-power auto-RCT gate ─────────────────────────
    
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false,
        require = 0)
    private static void dordalin$blockRctWhileDowned(Entity entity, CallbackInfo ci) {
        // Non-player entities are never gated here.
        if (!(entity instanceof Player player)) return;
        
        try {
            if (ReviveService.isDowned(player)) {
                ci.cancel();
                // Balances the push from the HEAD hook, since the cancelled call never reaches the
                // RETURN pop.
                RctEligibilityService.popContext();
                return;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            // If anything in this block throws, the run is not cancelled and execute continues
            // normally.
            final boolean autoRct = PlayerPersistentData.getAutoRCT(player);
            final boolean fromAuto =
                java.lang.Boolean.TRUE.equals(MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.get());
            
            // Without the capability a freshly constructed PlayerVariables is used, so the check
            // reads that object's default curse power.
            JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
            
            // Both conditions must hold: with auto-RCT on, a curse power of exactly 50 is still
            // blocked, while 51 lets execute run; with auto-RCT off nothing is blocked here.
            if (!(vars.PlayerCursePower <= 50 && autoRct)) return;
            
            // Only manual presses get the warning, so automatic attempts stay silent.
            if (!fromAuto) {
                try {
                    player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
                } catch (Throwable ignored) {
                }
            }
            
            try {
                // Clears PRESS_M so the press is not treated as still held after the run is
                // refused.
                player.getPersistentData().m_128379_("PRESS_M", false);
            } catch (Throwable ignored) {
            }
            
            ci.cancel();
            RctEligibilityService.popContext();
        } catch (Throwable ignored) {
        }
    }
    
    
    // ─── Auto-RCT: ignore active technique, skill value and click sound ──
    
    @Redirect(method = "execute",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"),
        remap = false,
        require = 0)
    private static boolean dordalin$autoRctTreatCursedTechniqueInactive(LivingEntity living, MobEffect effect) {
        try {
            // Only auto-RCT runs are affected, and only the cursed technique effect is reported
            // absent; every other effect query falls through.
            if (java.lang.Boolean.TRUE.equals(MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
                MobEffect ct =
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
                if (ct != null && effect == ct) return false;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            // Normal path: null arguments or a throw give false instead of an exception inside
            // execute.
            return living != null && effect != null && living.m_21023_(effect);
        } catch (Throwable ignored) {
            return false;
        }
    }
    
    @Redirect(method = "execute",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
        remap = false,
        require = 0)
    private static double dordalin$autoRctTreatSkillZero(CompoundTag tag, String key) {
        try {
            if (java.lang.Boolean.TRUE.equals(MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
                // Any key other than "skill" is still read from the tag even during auto-RCT.
                if ("skill".equals(key)) return 0.0;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            // A null tag or a failing read yields 0.0.
            return tag != null ? tag.m_128459_(key) : 0.0;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
    
    @Redirect(method = "execute",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
        require = 0)
    private static int dordalin$autoRctSuppressClickSoundObf(Commands commands,
                                                                 CommandSourceStack source,
                                                                 String cmd) {
        return dordalin$handleAutoRctClickSound(commands, source, cmd);
    }
    
    @Redirect(method = "execute",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
        require = 0)
    private static int dordalin$autoRctSuppressClickSoundNamed(Commands commands,
                                                                   CommandSourceStack source,
                                                                   String cmd) {
        return dordalin$handleAutoRctClickSound(commands, source, cmd);
    }
    
    private static int dordalin$handleAutoRctClickSound(Commands commands,
                                                            CommandSourceStack source,
                                                            String cmd) {
        try {
            if (java.lang.Boolean.TRUE.equals(MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
                // Returning 0 skips the command entirely, so an auto-RCT run plays no click; any
                // other command, or any manual run, still executes.
                if (cmd != null && cmd.startsWith("playsound ui.button.click")) return 0;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            // The command is run through m_230957_ for both redirects; a throw yields 0.
            return commands.m_230957_(source, cmd);
        } catch (Throwable ignored) {
            return 0;
        }
    }
    
    
    // ─── Entity-tag check (extended through RctEligibilityService) ───────
    
    @Redirect(method = "execute",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"),
        remap = false,
        require = 0)
    private static boolean jjaddon$extendRctTagCheck(EntityType<?> type, TagKey<EntityType<?>> tag) {
        // The context entity comes from the HEAD push, so it is only set while execute is running.
        Entity e = RctEligibilityService.getContextEntity();
        // All three checks must pass to force true; otherwise the original tag lookup on the type
        // decides, so eligibility can only widen the check, never narrow it.
        if (e != null && RctEligibilityService.isRctTag(tag)
            && RctEligibilityService.isEligibleForTag(e, tag)) {
            return true;
        }
        return type.m_204039_(tag);
    }
}
