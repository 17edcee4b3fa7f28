/*
 * Hooks the host's physical-ability procedure and its player tick. Each execute call is bracketed
 * by service calls at head and return, and inside it command strings, Math.min results and one
 * Math.round result are routed through PlayerPhysicalAbilityService. On END-phase ticks the head
 * hook adjusts step height for players with a nonzero primary technique. The tail hook, on server
 * players, may strip the flight effect and then grant a short, topped-up one to players who
 * qualify through a technique id, a held Hiten or a completed advancement.
 */
package com.dordalin.mixin.player;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.physical.PlayerPhysicalAbilityService;
import com.jujutsutweaks.system.util.HostPredicates;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerPhysicalAbilityProcedure.class, remap = false)
public class PlayerPhysicalAbilityProcedureMixin {

    /**
     * Gojo-only players must have completed this advancement before flight is granted; it is
     * looked up each tick, and if the server cannot find it, flight is blocked.
     */
    private static final ResourceLocation GOJO_LEVITATION_ADV =
            ResourceLocation.fromNamespaceAndPath("dordalin",
                    "gojo_levitation");

    /**
     * Lets an Okkotsu-technique holder (id 5.0) qualify for flight; if the server cannot find it,
     * that path never qualifies.
     */
    private static final ResourceLocation URO_ADV =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft",
                    "skill_copy_takako_uro");

    /**
     * Technique check for capability variables (primary or secondary technique).
     * Gojo uses PlayerCurseTechnique == 2.0.
     */
    private static boolean jja$hasTechnique(JujutsucraftModVariables.PlayerVariables vars,
                                            double techniqueId) {
        // Null variables mean no technique; otherwise either the primary or the secondary slot may
        // match, compared exactly with Double.compare.
        if (vars == null) {
            return false;
        }
        return Double.compare(vars.PlayerCurseTechnique, techniqueId) == 0
                || Double.compare(vars.PlayerCurseTechnique2, techniqueId) == 0;
    }

    /**
     * Rewrites the string argument (index 1) of every m_230957_ call inside execute; the command
     * source is passed along and the service's return value is the string actually used.
     */
    @ModifyArg(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(" +
                            "Lnet/minecraft/commands/CommandSourceStack;" +
                            "Ljava/lang/String;)I"),
            index = 1,
            remap = false)
    private static String jjaddon$modifyHealthBoostArg(CommandSourceStack src,
                                                       String originalCmd) {
        return PlayerPhysicalAbilityService.modifyHealthBoostCommand(src, originalCmd);
    }

    /**
     * Runs before the procedure body; any throwable from the service is logged and swallowed so
     * the host procedure still runs.
     */
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            remap = false)
    private static void jjaddon$onPhysicalHead(Event event,
                                               Entity entity,
                                               CallbackInfo ci) {
        try {
            PlayerPhysicalAbilityService.onExecuteHead(entity);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error in onPhysicalHead hook", t);
        }
    }

    /**
     * Fires at every return point of execute, early returns included; failures are logged, not
     * rethrown.
     */
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"),
            remap = false)
    private static void jjaddon$onPhysicalReturn(Event event,
                                                 Entity entity,
                                                 CallbackInfo ci) {
        try {
            PlayerPhysicalAbilityService.onExecuteReturn();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error in onPhysicalReturn hook", t);
        }
    }

    /**
     * Every Math.min(double, double) call in execute goes through the service, which receives both
     * operands and supplies the result.
     */
    @Redirect(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"),
            remap = false)
    private static double jjaddon$ignoreArmorClamp(double left, double right) {
        return PlayerPhysicalAbilityService.redirectMinForArmorClamp(left, right);
    }

    /**
     * Only the fifth Math.round(double) call in execute is replaced (ordinal 4 counts from zero);
     * the others round normally.
     */
    @Redirect(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(D)J", ordinal = 4),
            remap = false)
    private static long jjaddon$redirectRoundForHealth(double value) {
        return PlayerPhysicalAbilityService.redirectRoundForHealth(value);
    }

    /**
     * Raises step height while a sorcerer sprints and restores it otherwise.
     */
    @Inject(method = "onPlayerTick(Lnet/minecraftforge/event/TickEvent$PlayerTickEvent;)V",
            at = @At("HEAD"),
            remap = false)
    private static void jjaddon$updateStepHeight(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        // Only the END phase acts, so the check runs once per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player == null) return;

        Player player = event.player;
        boolean isSorcerer = false;
        try {
            var cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            // Only the primary technique slot is checked here; a failed capability lookup is
            // logged and leaves the player treated as having none.
            if (cap != null && cap.PlayerCurseTechnique != 0) {
                isSorcerer = true;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error checking capability in updateStepHeight", t);
        }

        if (isSorcerer && player.m_20142_()) {
            if (player.getStepHeight() < 1.25F) {
                // Raised only when below 1.25, so a larger value from elsewhere is kept.
                player.m_274367_(1.25F);
            }
        } else {
            // Restores 0.6 only when the height is exactly 1.25, the value this hook sets; any
            // other value is left alone.
            if (player.getStepHeight() == 1.25F) {
                player.m_274367_(0.6F);
            }
        }
    }

    /**
     * Custom flight application.
     */
    @Inject(method = "onPlayerTick(Lnet/minecraftforge/event/TickEvent$PlayerTickEvent;)V",
            at = @At("TAIL"),
            remap = false)
    private static void jjaddon$onPlayerTickTail(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        if (event == null || event.player == null || event.player.m_9236_().m_5776_()) return;
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Hiten counts when held in either the m_21205_ or the m_21206_ slot, and it exempts the
        // player from the removal and the passive-start gate below.
        boolean holdsHiten = player.m_21205_().m_41720_() == JujutsucraftModItems.HITEN.get()
                || player.m_21206_().m_41720_() == JujutsucraftModItems.HITEN.get();

        // Remove the flight effect when passive flight is not permitted, unless Hiten is held.
        if (player.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get())
                && !HostPredicates.isPassiveStartAllowed(player)
                && !holdsHiten) {
            player.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("Removed flight FLY_EFFECT from {} because LogicStartPassive returned false",
                        player.m_36316_().getName());
            }
        }

        // Flight Logic (Kaori/Hiten/Gojo/Okkotsu)
        var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Without capability variables no flight is granted, though the removal above has already
        // run.
        if (vars == null) return;

        boolean hasGojoTechnique = jja$hasTechnique(vars, 2.0);
        boolean hasKaoriTechnique = jja$hasTechnique(vars, 41.0);
        boolean hasHiten = holdsHiten;
        boolean hasOkkotsuTechnique = jja$hasTechnique(vars, 5.0);

        boolean hasOkkotsuUro = false;
        // The Okkotsu technique alone does not qualify; URO_ADV progress must also report m_8193_.
        if (hasOkkotsuTechnique && player.m_20194_() != null) {
            var uroAdv = player.m_20194_().m_129889_().m_136041_(URO_ADV);
            if (uroAdv != null) {
                var uroProgress = player.m_8960_().m_135996_(uroAdv);
                if (uroProgress.m_8193_()) hasOkkotsuUro = true;
            }
        }

        // Any one source is enough; for example, a Kaori holder (41.0) skips the Gojo checks
        // entirely.
        if (!hasGojoTechnique && !hasKaoriTechnique && !hasHiten && !hasOkkotsuUro) return;
        if (player.m_20194_() == null) return;

        // Gojo-specific Advancement check
        if (hasGojoTechnique && !hasKaoriTechnique && !hasHiten && !hasOkkotsuUro && !player.m_7500_()) {
            // Applies only when Gojo is the sole source and m_7500_ is false: Six Eyes and
            // completed GOJO_LEVITATION_ADV are both required, or the tick ends without an effect.
            if (!GojoSixEyesService.hasSixEyes(player)) return;

            var advancement = player.m_20194_().m_129889_().m_136041_(GOJO_LEVITATION_ADV);
            if (advancement == null) return;

            var progress = player.m_8960_().m_135996_(advancement);
            if (!progress.m_8193_()) return;
        }

        // Hiten bypasses the passive-start predicate; every other source needs it.
        if (!HostPredicates.isPassiveStartAllowed(player) && !hasHiten) return;

        // Zeroed for every qualifying player before the m_20096_ check, so it happens even when
        // the effect is not refreshed.
        player.f_19789_ = 0.0F;
        if (!player.m_20096_()) return;

        MobEffectInstance currentEffect = player.m_21124_(JujutsucraftModMobEffects.FLY_EFFECT.get());
        // Adds 10 ticks and caps the total at 60. With no effect active the result is 10, with 20
        // remaining it is 30, and with 55 remaining it is min(65, 60) = 60.
        int duration = currentEffect != null
                ? Math.min(currentEffect.m_19557_() + 10, 60)
                : 10;

        if (duration <= 0) return;

        // Applies the effect at amplifier 0 with both boolean flags (ambient, visible) set to
        // true.
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.FLY_EFFECT.get(),
                duration, 0, true, true));

        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
            DordaLinConstants.LOGGER.debug("Applied flight FLY_EFFECT to {}", player.m_36316_().getName());
        }
    }
}
