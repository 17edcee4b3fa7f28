package com.dordalin.entity.advancement;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Awards host-player advancements for Choso's and Itadori's RCT efficiency.
 *
 * <p><strong>Choso:</strong> Flowing Red Scale + Reverse Cursed Technique I</p>
 * <p><strong>Itadori:</strong> Supernova Itadori + 3 consumed Death Paintings + Reverse Cursed Technique I</p>
 *
 * <p>If the advancement to award is not found, the service logs a debug message (when enabled) and returns.</p>
 */
public final class RctEfficiencyAdvancementService {

    private RctEfficiencyAdvancementService() {
    }

    /**
     * Awards {@code dordalin:choso_rct_efficiency_enhancement} to the host player
     * if the following conditions are all true:
     * <ol>
     *   <li>The player is the Choso host player</li>
     *   <li>The player has FlowingRedScale unlocked (jujutsucraft:skill_flowing_red_scale)</li>
     *   <li>The player has Reverse Cursed Technique I (reverse_cursed_technique_1)</li>
     * </ol>
     *
     * @param player The server player to check
     */
    public static void maybeAwardChoso(ServerPlayer player) {
        // Cursed spirits are excluded even when they are the Choso host. These gates run outside
        // the try, so an exception from PlayerPersistentData reaches the caller.
        if (player == null) {
            return;
        }

        if (PlayerPersistentData.isCursedSpirit(player)) {
            return;
        }

        // Host gate — only the Choso host-player can earn this
        if (!PlayerPersistentData.isPlayerChoso(player)) {
            return;
        }

        try {
            // A missing prerequisite advancement counts as not earned, but a missing target
            // advancement is logged at debug level and ends the call.
            var advSvc = player.m_20194_().m_129889_();
            Advancement hostChoso = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_flowing_red_scale"));
            Advancement hostRct1 = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
            Advancement chosoAdv = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("dordalin", "choso_rct_efficiency_enhancement"));

            if (chosoAdv == null) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("RctEfficiencyAdvancementService: choso advancement not found (not registered?)");
                }
                return;
            }

            boolean hasChoso = hostChoso != null && player.m_8960_().m_135996_(hostChoso).m_8193_();
            boolean hasRct1 = hostRct1 != null && player.m_8960_().m_135996_(hostRct1).m_8193_();

            // The held check on the target keeps a repeat call from awarding it again.
            if (hasChoso && hasRct1 && !player.m_8960_().m_135996_(chosoAdv).m_8193_()) {
                player.m_8960_().m_135988_(chosoAdv, "choso_rct_efficiency_enhancement");
            }
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("RctEfficiencyAdvancementService: maybeAwardChoso failed", t);
            } else {
                DordaLinConstants.LOGGER.warn("RctEfficiencyAdvancementService: maybeAwardChoso failed: {}", t.getClass().getSimpleName());
            }
        }
    }

    /**
     * Awards {@code dordalin:itadori_rct_efficiency_enhancement} to the host player
     * if the following conditions are all true:
     * <ol>
     *   <li>The player is the Itadori host player</li>
     *   <li>The player has Supernova Itadori unlocked (jujutsucraft:skill_supernova_itadori)</li>
     *   <li>The player has Reverse Cursed Technique I (reverse_cursed_technique_1)</li>
     *   <li>The player has consumed at least 3 Death Paintings
     *       (tracked via PlayerPersistentData#getDeathPaintingsConsumed)</li>
     * </ol>
     *
     * @param player The server player to check
     */
    public static void maybeAwardItadori(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Cursed spirits are excluded even when they are the Itadori host. These gates run outside
        // the try, so an exception from PlayerPersistentData reaches the caller.
        if (PlayerPersistentData.isCursedSpirit(player)) {
            return;
        }

        // Host gate — only the Itadori host-player can earn this
        if (!PlayerPersistentData.isPlayerItadori(player)) {
            return;
        }

        try {
            var advSvc = player.m_20194_().m_129889_();
            Advancement hostItadori = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_supernova_itadori"));
            Advancement hostRct1 = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
            Advancement itadoriAdv = advSvc.m_136041_(
                    ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement"));

            if (itadoriAdv == null) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("RctEfficiencyAdvancementService: itadori advancement not found (not registered?)");
                }
                return;
            }

            boolean hasItadori = hostItadori != null && player.m_8960_().m_135996_(hostItadori).m_8193_();
            boolean hasRct1 = hostRct1 != null && player.m_8960_().m_135996_(hostRct1).m_8193_();
            // Fewer than 3 consumed paintings withholds the award even when both prerequisite
            // advancements are held.
            int consumed = PlayerPersistentData.getDeathPaintingsConsumed(player);

            // The held check on the target keeps a repeat call from awarding it again.
            if (hasItadori && hasRct1 && consumed >= 3 && !player.m_8960_().m_135996_(itadoriAdv).m_8193_()) {
                player.m_8960_().m_135988_(itadoriAdv, "itadori_rct_efficiency_enhancement");
            }
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("RctEfficiencyAdvancementService: maybeAwardItadori failed", t);
            } else {
                DordaLinConstants.LOGGER.warn("RctEfficiencyAdvancementService: maybeAwardItadori failed: {}", t.getClass().getSimpleName());
            }
        }
    }
}
