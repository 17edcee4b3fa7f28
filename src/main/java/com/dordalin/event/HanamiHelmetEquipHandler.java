package com.dordalin.event;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-runs the host mod's respawn procedure for players with the Hanami technique
 * whenever they put on or take off the Hanami Eye Helmet.
 *
 * - Uses player persistent data for helmet equip tracking.
 * - Failures are caught and logged instead of crashing the tick.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HanamiHelmetEquipHandler {

    private HanamiHelmetEquipHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        try {
            if (event == null || event.player == null) return;

            // Run once at end of tick
            if (event.phase != TickEvent.Phase.END) return;

            Player player = event.player;

            // Server-side only
            if (player.m_9236_().m_5776_()) return;

            // --- Read last-known state (persistent) ---
            boolean prev = false;
            try {
                // A failed read leaves prev false, the same as a player whose flag was never
                // stored.
                prev = player.getPersistentData().m_128471_("jja_hanami_helmet_equipped");
            } catch (Throwable ignored) {
                // ignore
            }

            // --- Check current helmet ---
            boolean curr = false;
            try {
                ItemStack head = player.m_6844_(EquipmentSlot.HEAD);
                // Any failure here counts as not wearing the helmet, so a wearer whose check
                // throws looks like a removal.
                curr = head != null && head.m_41720_() == JujutsucraftModItems.HANAMI_EYE_HELMET.get();
            } catch (Throwable ignored) {
                // ignore
            }

            // No change since the last tick means nothing to do, which keeps the procedure from
            // running every tick while the helmet stays on.
            if (prev == curr) return;
            
            // Persist the equip state so we only run after a change
            try {
                // Stored before the Hanami check, so the flag tracks every player. A player who
                // gains the technique while already wearing the helmet is not triggered until the
                // next change.
                player.getPersistentData().m_128379_("jja_hanami_helmet_equipped", curr);
            } catch (Throwable ignored) {
                // ignore
            }

            // Hanami gating: only run this logic for Hanami hosts.
            // Read the technique via the main mod's JujutsucraftModVariables.PlayerVariables capability.
            boolean isHanami = false;
            try {
                JujutsucraftModVariables.PlayerVariables hostVars = player
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                // Technique 14 in either slot counts. Double.compare is exact, so 14.0 matches but
                // 13.999 does not.
                if (hostVars != null
                        && (Double.compare(hostVars.PlayerCurseTechnique, 14.0) == 0
                            || Double.compare(hostVars.PlayerCurseTechnique2, 14.0) == 0)) {
                    isHanami = true;
                }
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("HanamiHelmetEquipHandler: host vars check failed", t);
                }
            }
            if (!isHanami) return;

            try {

            net.minecraft.world.level.Level world = player.m_9236_();
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();
            Entity entity = player;

                // Runs for both equip and unequip; curr is only logged, not passed on.
                WhenRespawnProcedure.execute(world, x, y, z, entity);

                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("HanamiHelmetEquipHandler: WhenRespawnProcedure invoked for player {} (equipped={})",
                            player.m_7755_().getString(), curr);
                }
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("HanamiHelmetEquipHandler: invoke failed", t);
                } else {
                    DordaLinConstants.LOGGER.warn("HanamiHelmetEquipHandler: invoke failed: {}", t.getClass().getSimpleName());
                }
            }

        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("HanamiHelmetEquipHandler: outer handler failed", t);
            }
        }
    }
}
