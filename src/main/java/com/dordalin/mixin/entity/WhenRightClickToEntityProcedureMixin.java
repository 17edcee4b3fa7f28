/*
 * Hooks the head of two methods of the right-click procedure. The first handles an interaction by
 * a living source under the Sukuna effect whose item from ReturnInsideItemProcedure is a Sukuna
 * finger, aimed at one of four Yuji or Megumi entity classes: it calls the procedure's
 * three-argument execute directly, marks the Forge event as a canceled SUCCESS, and cancels
 * onRightClickEntity. The second cancels the four-argument execute when a server player with
 * revive enabled clicks a downed server player while either of the rescuer's technique slots
 * equals one of two listed technique values.
 */
package com.dordalin.mixin.entity;

import com.dordalin.logic.revive.ReviveService;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnInsideItemProcedure;
import net.mcreator.jujutsucraft.procedures.WhenRightClickToEntityProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WhenRightClickToEntityProcedure.class, remap = false)
public class WhenRightClickToEntityProcedureMixin {

    /**
     * Technique value matched exactly against both technique slots of the rescuer in the revive
     * suppression below.
     */
    private static final double CT_NAOYA_PROJECTION_SORCERY = 19.0;
    private static final double CT_URAUME_ICE = 24.0;

    /**
     * Lets a player under the Sukuna effect feed a Sukuna finger to Yuji/Megumi
     * entities before the regular right-click handling runs.
     */
    @Inject(method = "onRightClickEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$prioritizeSukunaFingerFeeding(
            PlayerInteractEvent.EntityInteract event,
            CallbackInfo ci
    ) {
        if (event == null) return;
        Entity source = event.getEntity();
        Entity target = event.getTarget();

        // Only a living source can carry the effect checked below.
        if (!(source instanceof LivingEntity sourceLiving)) return;
        if (target == null) return;

        // 1. Check if it's a valid feeding target (Yuji/Megumi)
        boolean feedableTarget = (target instanceof ItadoriYujiEntity) ||
                (target instanceof ItadoriYujiShibuyaEntity) ||
                (target instanceof FushiguroMegumiEntity) ||
                (target instanceof FushiguroMegumiShibuyaEntity);

        // Any other target leaves the normal right-click handling untouched.
        if (!feedableTarget) return;

        // 2. Check if the source has the Sukuna effect
        MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
        if (sukuna == null) return;

        if (!sourceLiving.m_21023_(sukuna)) return;

        // 3. Check held item is Sukuna Finger
        ItemStack inside = ReturnInsideItemProcedure.execute(source);
        // The item comes from ReturnInsideItemProcedure for the source rather than straight from a
        // hand; an empty stack or any other item leaves normal handling in place.
        if (inside == null || inside.m_41619_() ||
                inside.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get()) {
            return;
        }

        // 4. Force feeding
        WhenRightClickToEntityProcedure.execute(event.getLevel(), target, source);

        // The Forge event is marked handled with SUCCESS and canceled, and ci.cancel stops
        // onRightClickEntity from running its own body after the direct execute call.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        ci.cancel();
    }

    /**
     * Suppress Naoya / Uraume techniques while rescuing a downed ally
     */
    @Inject(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void jjaddon$suppressUraumeNaoyaWhileReviving(
            @Nullable Event event,
            LevelAccessor world,
            Entity entity,
            Entity sourceentity,
            CallbackInfo ci
    ) {
        // Both sides must be server players: the clicked player is treated as the downed target
        // and the clicking one as the rescuer.
        if (!(entity instanceof ServerPlayer target)) return;
        if (!(sourceentity instanceof ServerPlayer rescuer)) return;

        // Suppression needs both revive enabled for the rescuer and the target currently downed;
        // otherwise execute runs as usual.
        if (!ReviveService.isEnabled(rescuer)) return;
        if (!ReviveService.isDowned(target)) return;

        double t1, t2;
        try {
            // An absent capability falls back to a fresh PlayerVariables whose technique values
            // are compared instead; any exception while reading leaves execute running normally.
            var vars = rescuer.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).orElse(new JujutsucraftModVariables.PlayerVariables());

            t1 = vars.PlayerCurseTechnique;
            t2 = vars.PlayerCurseTechnique2;
        } catch (Throwable ignored) {
            return;
        }

        // Double.compare(...) == 0 demands an exact match, so 19.0 in either slot counts while
        // 19.5 does not.
        boolean isNaoya = Double.compare(t1, CT_NAOYA_PROJECTION_SORCERY) == 0
                || Double.compare(t2, CT_NAOYA_PROJECTION_SORCERY) == 0;

        boolean isUraume = Double.compare(t1, CT_URAUME_ICE) == 0
                || Double.compare(t2, CT_URAUME_ICE) == 0;

        if (!isNaoya && !isUraume) return;

        // Cancelling at HEAD skips the whole right-click procedure for this interaction, not just
        // the technique-related parts.
        ci.cancel();
    }
}
