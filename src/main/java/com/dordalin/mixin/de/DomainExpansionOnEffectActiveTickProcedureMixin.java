/*
 * Hooks into the per-tick procedure of the domain expansion effect. Domain expansion effects built
 * there get duration -1, and every 0.5 constant becomes 1.0. At HEAD, a player with a selection
 * but neither skill_domain nor skill is counted as using a domain; the same check drives a chance
 * roll for an advancement and, under the Sukuna effect, the innate barrier talent. After the
 * second boolean write the player is marked as clash-winning for 25 ticks. At TAIL, skill_domain
 * is sent to the player as fog state, throttled by two persistent-data keys.
 */
package com.dordalin.mixin.de;

import com.dordalin.constant.DordaLinConstants;
import com.dordalin.logic.domain.PlayerDomainService;
import com.dordalin.network.DomainFogSyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionOnEffectActiveTickProcedure.class, priority = 900)
public class DomainExpansionOnEffectActiveTickProcedureMixin {

    // Prevent spamming fog sync packets every tick
    private static final String DOMAIN_FOG_SYNC_TICK_KEY = "jja_domain_fog_sync_tick";
    private static final String DOMAIN_FOG_SYNC_VALUE_KEY = "jja_domain_fog_sync_value";

    // ══════════════════════════════════════════════════════════════════════════
    // 1. MOB EFFECT DURATION (-1 = Infinite)
    // ══════════════════════════════════════════════════════════════════════════

    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false, require = 0)
    private static MobEffectInstance jja$infiniteDomainExpansionEffect(
            MobEffect effect,
            int duration, int amplifier, boolean ambient, boolean visible) {
        // Remove the timer: force the domain expansion effect duration to infinite.
        try {
            // No config is consulted here: the domain effect is rebuilt with -1 whatever duration
            // the procedure computed. If the lookup throws, the original duration stays.
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                duration = -1;
            }
        } catch (Throwable ignored) {
        }

        return new MobEffectInstance(effect, duration, amplifier, ambient, visible);
    }

    /**
     * Same as above but for the 6-arg constructor (with showIcon parameter).
     */
    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false, require = 0)
    private static MobEffectInstance jja$infiniteDomainExpansionEffectWithIcon(
            MobEffect effect,
            int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        try {
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                duration = -1;
            }
        } catch (Throwable ignored) {
        }

        return new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Inject at HEAD to track domain usage
    // ══════════════════════════════════════════════════════════════════════════
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$drainOpponentDomainPowerEveryTick(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        try {
            if (entity instanceof LivingEntity living) {
                MobEffect effect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();

            }

            // ═══════════════════════════════════════════════════════════════════
            // track domain_amount for player
            // ═══════════════════════════════════════════════════════════════════
            if (entity instanceof ServerPlayer player) {
                double skillDomain = entity.getPersistentData().m_128459_("skill_domain");
                double skill = entity.getPersistentData().m_128459_("skill");
                double select = entity.getPersistentData().m_128459_("select");

                // Neither skill_domain nor skill is set
                boolean overOtherDomain = (skillDomain == 0.0 && skill == 0.0);

                // Count as used when a selection is present
                if (overOtherDomain && select > 0.0) {
                    PlayerPersistentData.addDomainUsed(player, 1);

                    // The 0.05 chance is rolled on each counted call; for example, 20 such calls
                    // give an expected 1.0 awards.
                    PlayerDomainService.tryAwardSelectiveSureHitAdvancementByChance(player, 0.05);

                    // Players under the Sukuna effect gain Innate Barrier Talent
                    try {
                        // This check has its own try, so a failure here is logged separately and
                        // the count already added stands.
                        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                            PlayerPersistentData.setInnateBarrierTalent(player, true);
                        }
                    } catch (Throwable t) {
                        DordaLinConstants.LOGGER.debug(
                                "drainOpponentDomainPowerEveryTick: sukuna talent check failed", t);
                    }
                }
            }

        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("drainOpponentDomainPowerEveryTick: domain tracking failed", t);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Mark the player as winning a domain clash for the next 25 ticks
    // ══════════════════════════════════════════════════════════════════════════
    @Inject(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128379_(Ljava/lang/String;Z)V", ordinal = 1, shift = At.Shift.AFTER), remap = false, require = 0)
    private static void jja$markDomainClashWinning(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        try {
            // Runs right after the second boolean write (ordinal 1) in execute, so the mark is set
            // only when the procedure reaches that write.
            if (!(entity instanceof ServerPlayer player))
                return;
            if (!(world instanceof Level level) || level.m_5776_())
                return;

            long gameTime = level.m_46467_();
            // Stores an absolute deadline: game time 1000 gives 1025. Each time the write is
            // reached again, the deadline is overwritten and the window extends.
            player.getPersistentData().m_128356_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK",
                    gameTime + 25L);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("markDomainClashWinning: failed", t);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 3. REMOVE DOMAIN POWER TIME-BASED RAMP-UP
    // ══════════════════════════════════════════════════════════════════════════
    // Every 0.5 constant in execute is replaced with 1.0.
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 0.5), remap = false, require = 0)
    private static double jja$removeDomainPowerTimeRampUp(double original) {
        // Every 0.5 double literal in execute is replaced, not one chosen occurrence, so any other
        // use of 0.5 in the procedure changes too.
        return 1.0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 5. SYNC DOMAIN FOG STATE
    // ══════════════════════════════════════════════════════════════════════════
    /**
     * Sends the domain type to the player when it changes, or at most every
     * 10 ticks while it stays the same.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jja$syncDomainFogState(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            if (world instanceof ServerLevel level) {
                // Rounded to an int so it can be compared with the stored int value; for example,
                // 18.0 becomes 18.
                int skillDomain = (int) Math.round(entity.getPersistentData().m_128459_("skill_domain"));
                long now = level.m_46467_();

                long last = entity.getPersistentData().m_128454_(DOMAIN_FOG_SYNC_TICK_KEY);
                int lastValue = entity.getPersistentData().m_128451_(DOMAIN_FOG_SYNC_VALUE_KEY);

                // Only send if value changed OR at least 10 ticks have passed
                if (skillDomain == lastValue && (now - last) < 10L) {
                    return;
                }

                // The tick and value are saved before sending, so the next call compares against
                // this packet.
                entity.getPersistentData().m_128356_(DOMAIN_FOG_SYNC_TICK_KEY, now);
                entity.getPersistentData().m_128405_(DOMAIN_FOG_SYNC_VALUE_KEY, skillDomain);

                DordaLinNetworking.PACKETHANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new DomainFogSyncPacket(skillDomain));
            }
        }
    }
}
