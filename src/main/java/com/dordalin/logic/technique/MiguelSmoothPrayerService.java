/*
 * Runs handle at the end of each server-side player tick. handle fires the host mod's main-skill
 * key-press procedure for Miguel players who have the SMOOTH_PRAYER_SONG persistent flag, as long
 * as host rules allow passive starts and PRAYER_SONG is absent. Because the effect is checked each
 * time, the trigger fires on every tick in which the effect is missing.
 */
package com.dordalin.logic.technique;

import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.PlayerPersistentData;
import com.jujutsutweaks.utils.HostPredicates;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each server tick, auto-triggers jujutsucraft's {@code KeyUseMainSkillOnKeyPressedProcedure} for
 * Miguel players with "smooth prayer song" enabled while the PRAYER_SONG effect is not active.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiguelSmoothPrayerService {

    private MiguelSmoothPrayerService() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        // Client-side ticks are skipped, so handle runs only on the logical server.
        if (player.m_9236_().m_5776_()) return;

        handle(player);
    }

    /**
     * Runs the smooth-prayer logic for the provided player.
     *
     * @return true if the main skill trigger was invoked this tick.
     */
    public static boolean handle(Player player) {
        if (!TechniqueRoleService.isMiguel(player)) return false;

        boolean smooth = PlayerPersistentData.getBoolean(player, "SMOOTH_PRAYER_SONG");
        if (!smooth) return false;

        // Starts true, so only an explicit false from the host check stops the trigger.
        boolean allowed = true;
        try {
            allowed = HostPredicates.isPassiveStartAllowed(player);
        } catch (Throwable t) {
            // If the check fails, proceed.
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: passive start check failed", t);
            }
        }
        if (!allowed) return false;

        // Starts false, so a failed effect lookup counts as no prayer song and the trigger still
        // fires.
        boolean hasPrayerSong = false;
        try {
            if (player instanceof LivingEntity living) {
                MobEffect prayer = JujutsucraftModMobEffects.PRAYER_SONG.get();
                hasPrayerSong = living.m_21023_(prayer);
            }
        } catch (Throwable t) {
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: effect check failed", t);
            }
        }

        // Only auto-use when PRAYER_SONG effect is NOT active.
        if (hasPrayerSong) return false;

        try {
            // Passes the player's level and current coordinates. True is returned only when the
            // procedure finishes without a RuntimeException.
            KeyUseMainSkillOnKeyPressedProcedure.execute(
                    player.m_9236_(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player
            );
            return true;
        } catch (RuntimeException e) {
            // Unlike the backstep service, the amount of detail depends on the logger's debug
            // level rather than the config flag.
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: main skill trigger failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("MiguelSmoothPrayer: main skill trigger failed: {}", e.getClass().getSimpleName());
            }
            return false;
        }
    }
}
