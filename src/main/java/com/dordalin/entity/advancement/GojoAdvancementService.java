/*
 * Runs on each player tick from the Forge event bus, and only at the END phase for a ServerPlayer,
 * passing it to tick. tick goes on only when FlagSixEyes is set,
 * HostPredicates.isPlayerTechnique(player, 2.0) holds and m_20194_() is non-null, then tries two
 * grants in turn. Each grant looks up a dordalin advancement and stops if it is absent or its
 * progress m_8193_() is already true. Otherwise it checks prerequisite jujutsucraft advancements
 * through hasAdvancement and calls m_135988_ with a named criterion. Exceptions are caught at each
 * level and logged, with the stack trace only when ENABLE_DEBUG_LOGGING is on, so an exception in
 * one grant does not stop the other.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.jujutsutweaks.system.util.HostPredicates;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Awards Gojo technique advancements to the Gojo host player on each server-side player tick.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GojoAdvancementService {

    /**
     * The private constructor leaves the class usable only through its static event handler.
     */
    private GojoAdvancementService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering to END means the work runs once per tick, not once at START and again at END.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer sp) {
            if (sp.m_9236_().m_5776_()) return;
            tick(sp);
        }
    }

    private static void tick(ServerPlayer player) {
        if (player == null) return;
        try {
            // When the capability is missing, a fresh PlayerVariables instance stands in, so the
            // flag check reads that instance's default instead of throwing.
            var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            if (!vars.FlagSixEyes) return;

            // Only the Gojo host player.
            if (!HostPredicates.isPlayerTechnique(player, 2.0)) return;

            // Every advancement lookup below goes through m_20194_(), so returning here keeps each
            // grant from failing on a null.
            if (player.m_20194_() == null) return;

            // The two grants are independent, and each checks its own prerequisites, so their
            // order does not matter.
            maybeAwardGojoTeleport(player);
            maybeAwardGojoLevitation(player);
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GojoAdvancementService: tick failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("GojoAdvancementService: tick failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    private static void maybeAwardGojoTeleport(ServerPlayer player) {
        try {
            Advancement teleportAdv = player.m_20194_().m_129889_().m_136041_(
                    ResourceLocation.fromNamespaceAndPath("dordalin", "gojo_teleport"));
            // An unloaded dordalin advancement ends the grant quietly, without logging.
            if (teleportAdv == null) return;

            AdvancementProgress progress = player.m_8960_().m_135996_(teleportAdv);
            // Skipping advancements that already report m_8193_() keeps the award from being
            // repeated every tick.
            if (progress.m_8193_()) return;

            // Gojo teleport requires: Special Grade + Reverse Cursed Technique
            boolean hasSpecialGrade = hasAdvancement(player, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special"));
            // Either of two reverse cursed technique advancements is accepted; see
            // hasReverseCursedTechnique.
            boolean hasReverseCursedTechnique = hasReverseCursedTechnique(player);

            if (hasSpecialGrade && hasReverseCursedTechnique) {
                player.m_8960_().m_135988_(teleportAdv, "skill_gojo_teleport");
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GojoAdvancementService: gojo_teleport award failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("GojoAdvancementService: gojo_teleport award failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    private static void maybeAwardGojoLevitation(ServerPlayer player) {
        try {
            Advancement flightAdv = player.m_20194_().m_129889_().m_136041_(
                    ResourceLocation.fromNamespaceAndPath("dordalin", "gojo_levitation"));
            if (flightAdv == null) return;

            AdvancementProgress progress = player.m_8960_().m_135996_(flightAdv);
            if (progress.m_8193_()) return;

            // Gojo levitation requires: Sorcerer Grade 1
            boolean hasGradeOne = hasAdvancement(player, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_1"));

            if (hasGradeOne) {
                // The criterion name here is skill_gojo_airflight, which differs from the
                // advancement path gojo_levitation.
                player.m_8960_().m_135988_(flightAdv, "skill_gojo_airflight");
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GojoAdvancementService: gojo_levitation award failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("GojoAdvancementService: gojo_levitation award failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Checks if the player has either reverse cursed technique advancement.
     */
    private static boolean hasReverseCursedTechnique(ServerPlayer player) {
        if (hasAdvancement(player, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"))) {
            return true;
        }
        // The second id is checked only when the first one is not held.
        return hasAdvancement(player, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
    }

    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        try {
            Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
            if (adv == null) return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Exception e) {
            // Unlike the grant methods, this method logs only in debug mode and treats any failure
            // as not holding the advancement, so the prerequisite fails instead of the whole grant
            // aborting.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GojoAdvancementService: hasAdvancement check failed for {}", id, e);
            }
            return false;
        }
    }
}
