/*
 * Each tick, this service checks a server player's technique-use count for the addon curtain
 * advancement, then runs the Mahito auto-collection check. The curtain needs the use count to
 * exceed a threshold scaled by the difficulty gamerule. That threshold is far lower when either
 * curse technique slot rounds to 27. When the innate-barrier gamerule is on, the player must also
 * have the innate barrier talent.
 */
package com.dordalin.entity.advancement;

import com.dordalin.entity.mahito.MahitoAutoCollectionService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Awards technique-use based advancements.
 *
 * Addon-only custom advancement:
 * - curtain: technique used count above 12000 (100 with technique 27), scaled by difficulty
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TechniqueUsedAdvancementService {

    private TechniqueUsedAdvancementService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the checks run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof net.minecraft.server.level.ServerPlayer)) {
            return;
        }
        final net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) event.player;
        // Skips a level that reports the client side; advancement data is server-only.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        tick(player);
    }

    private static void tick(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
            if (player.m_20194_() == null) {
                return;
            }
            // A missing capability falls back to an unattached default PlayerVariables instead of
            // null.
            final net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars =
                    player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());

            final double used = vars.PlayerTechniqueUsedNumber;
            // Technique ids are stored as doubles; rounding lets them be compared exactly with 27.
            final long t1 = Math.round(vars.PlayerCurseTechnique);
            final long t2 = Math.round(vars.PlayerCurseTechnique2);
            final int difficulty = JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(player.m_9236_());

            // The curtain check catches its own exceptions, so the Mahito check below still runs
            // if it fails.
            maybeAwardCurtain(player, used, t1, t2, difficulty);

            // Mahito auto-collection checks
            MahitoAutoCollectionService.maybeAwardAutoCollection(player);
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("TechniqueUsedAdvancementService: tick failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("TechniqueUsedAdvancementService: tick failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    private static void maybeAwardCurtain(net.minecraft.server.level.ServerPlayer player, double used, long t1, long t2, int difficulty) {
        try {
            // If gamerule enabled, require innate barrier talent for addon custom advancement.
            boolean requireBarrierTalent = false;
            try {
                // A failure reading this gamerule leaves the talent requirement off.
                requireBarrierTalent = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BARRIER_TALENT);
            } catch (Throwable ignored) {
            }
            if (requireBarrierTalent && !PlayerPersistentData.hasInnateBarrierTalent(player)) {
                return;
            }

            final net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "curtain"));
            if (adv == null) {
                return;
            }
            final net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) {
                return;
            }

            final double base;
            if (t1 == 27L || t2 == 27L) {
                base = 100.0d;
            } else {
                base = 12000.0d;
            }

            // Example: base 12000 and difficulty 2 give 12000 × 1.2 / 10 = 1440; with technique 27
            // the same difficulty gives 100 × 1.2 / 10 = 12.
            final double threshold = base * (1.0d + ((double) difficulty / 10.0d)) / 10.0d;
            // The use count must be strictly greater than the threshold; equal does not qualify.
            if (Double.compare(used, threshold) <= 0) {
                return;
            }

            // Grants each criterion name listed by the progress object, so the advancement
            // completes regardless of its criterion names.
            for (String criteria : progress.m_8219_()) {
                player.m_8960_().m_135988_(adv, criteria);
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("TechniqueUsedAdvancementService: curtain award failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("TechniqueUsedAdvancementService: curtain award failed: {}", e.getClass().getSimpleName());
            }
        }
    }
}
