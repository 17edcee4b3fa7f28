package com.dordalin.mixin.world.de;

import com.dordalin.network.DomainFogSyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.domain.PlayerDomainService;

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

/**
 * Makes Domain Expansion last forever (no vanilla duration count-down) by
 * observing/modifying the MobEffect application in the procedure.
 */
@Mixin(value = DomainExpansionOnEffectActiveTickProcedure.class, priority = 900)
public class DomainExpansionOnEffectActiveTickProcedureMixin {

    /**
     * Per-player keys in persistent data holding the tick and skill_domain value of the last fog
     * sync.
     */
    private static final String DOMAIN_FOG_SYNC_TICK_KEY = "jja_domain_fog_sync_tick";
    private static final String DOMAIN_FOG_SYNC_VALUE_KEY = "jja_domain_fog_sync_value";

    /*
     * Force infinite Domain Expansion duration.
     *
     * We redirect the MobEffectInstance constructor to spoof the duration to -1
     * ONLY if the effect is DOMAIN_EXPANSION, so the duration never counts down
     * and no other effects created here get infinitely stuck.
     * Wrapping in try-catch to ensure safety if constants fail to load.
     */
    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false, require = 0)
    private static MobEffectInstance jja$infiniteDomainExpansionEffect(
            net.minecraft.world.effect.MobEffect effect, int duration, int amplifier, boolean ambient,
            boolean visible) {
        try {
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                // Only DOMAIN_EXPANSION gets the infinite duration. If the registry lookup throws,
                // the procedure's own duration is kept.
                duration = -1;
            }
        } catch (Throwable ignored) {
        }
        // Every constructor call at this site is rebuilt here with the same remaining arguments,
        // so other effects pass through unchanged.
        return new net.minecraft.world.effect.MobEffectInstance(effect, duration, amplifier, ambient, visible);
    }

    /**
     * Same redirect but for the 6-arg constructor (effect, duration, amplifier,
     * ambient, visible, showIcon)
     */
    @Redirect(method = "execute", at = @At(value = "NEW", target = "(Lnet/minecraft/world/effect/MobEffect;IIZZZ)Lnet/minecraft/world/effect/MobEffectInstance;"), remap = false, require = 0)
    private static MobEffectInstance jja$infiniteDomainExpansionEffectWithIcon(
            net.minecraft.world.effect.MobEffect effect, int duration, int amplifier, boolean ambient,
            boolean visible, boolean showIcon) {
        try {
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
                duration = -1;
            }
        } catch (Throwable ignored) {
        }
        return new net.minecraft.world.effect.MobEffectInstance(effect, duration, amplifier, ambient, visible,
                showIcon);
    }

    /**
     * Tracks domain usage for players and awards related advancements and talents.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$drainOpponentDomainPowerEveryTick(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        try {
            if (entity instanceof LivingEntity _livEnt) {
                MobEffect effect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            }

            if (entity instanceof ServerPlayer player) {
                double skillDomain = entity.getPersistentData().m_128459_("skill_domain");
                double skill = entity.getPersistentData().m_128459_("skill");
                double select = entity.getPersistentData().m_128459_("select");
                // Counted when:
                // - skill_domain is 0
                // - skill is 0
                // - a technique is selected
                if (skillDomain == 0 && skill == 0 && select > 0) {
                    // Each call where the condition holds adds one use and rolls the 0.05 award
                    // chance again.
                    PlayerPersistentData.addDomainUsed(player, 1);
                    PlayerDomainService.tryAwardSelectiveSureHitAdvancementByChance(player, 0.05);

                    // Innate barrier talent for players with the Sukuna effect
                    try {
                        if (player.m_21023_(
                                net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                            // The talent is only ever set to true here, never cleared.
                            PlayerPersistentData.setInnateBarrierTalent(player, true);
                        }
                    } catch (Throwable t) {
                        // A failure here is logged at debug level and does not undo the use
                        // already counted.
                        DordaLinConstants.LOGGER.debug(
                                "drainOpponentDomainPowerEveryTick: sukuna talent check failed", t);
                    }
                }
            }
        } catch (Throwable t) {
            // Guard against any runtime type mismatch
            DordaLinConstants.LOGGER.debug("drainOpponentDomainPowerEveryTick: domain tracking failed", t);
        }
    }

    /**
     * Marks player as "winning the domain clash" for a short window (25 ticks).
     */
    @Inject(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128379_(Ljava/lang/String;Z)V", ordinal = 1, shift = At.Shift.AFTER), remap = false, require = 0)
    private static void jja$markDomainClashWinning(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        try {
            if (!(entity instanceof ServerPlayer player))
                return;
            if (!(world instanceof Level level))
                return;
            if (level.m_5776_())
                return;
            final long gameTime = level.m_46467_();
            // The window runs 25 ticks past the current game time, e.g. 1000 gives 1025. This runs
            // right after the second boolean tag write in execute.
            player.getPersistentData().m_128356_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK",
                    gameTime + 25L);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("markDomainClashWinning: failed", t);
        }
    }

    /**
     * Remove the time-based power ramp-up by replacing the constant 0.5 in the
     * procedure with 1.0, so domains don't start weakened.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 0.5), remap = false, require = 0)
    private static double jja$removeDomainPowerTimeRampUp(double original) {
        // Every 0.5 double literal in execute becomes 1.0, not only the ramp-up factor; with
        // require = 0 a missing literal is silently skipped.
        return 1.0;
    }

    /**
     * Sync minimal domain-fog state to client only when value changes or periodically.
     * Avoids sending state every tick.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jja$syncDomainFogState(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(world instanceof ServerLevel level)) return;

        // The stored double is rounded to the nearest int before comparing and sending, e.g. 2.6
        // becomes 3.
        int skillDomain = (int) Math.round(entity.getPersistentData().m_128459_("skill_domain"));
        long now = level.m_46467_();
        long last = entity.getPersistentData().m_128454_(DOMAIN_FOG_SYNC_TICK_KEY);
        int lastValue = entity.getPersistentData().m_128451_(DOMAIN_FOG_SYNC_VALUE_KEY);

        // Rate limit: 10 ticks max between regular syncs, or immediate on state change
        if (skillDomain == lastValue && (now - last) < 10) return;

        // The tick and value are stored before sending so the next call compares against what the
        // client was last sent.
        entity.getPersistentData().m_128356_(DOMAIN_FOG_SYNC_TICK_KEY, now);
        entity.getPersistentData().m_128405_(DOMAIN_FOG_SYNC_VALUE_KEY, skillDomain);
        DordaLinNetworking.PACKETHANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new DomainFogSyncPacket(skillDomain));
    }

}
