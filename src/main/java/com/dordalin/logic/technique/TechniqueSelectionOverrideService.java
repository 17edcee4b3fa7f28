/*
 * Picks the next technique selection slot for an entity by stepping from a start slot in a given
 * direction and wrapping inside the range 0 to 21, and reports it only when that slot holds one of
 * the addon techniques defined here. findNextAddonSelection checks matchAddonSelection on each
 * slot first. Slots that are global, or built in for the player's playerCT, go to
 * ChangeTechniqueTestProcedure instead, and a false answer from it ends the search with no result.
 * Some slots depend on the entity's persistent data, a player check or an advancement, and a match
 * comes back as an immutable AddonSelection.
 */
package com.dordalin.logic.technique;

import com.dordalin.logic.ct.GojoSixEyesService;

import java.util.Optional;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class TechniqueSelectionOverrideService {
    private TechniqueSelectionOverrideService() {}

    /**
     * The loop allows 25 probes, which is enough for one full pass over the 22 slots plus three
     * more. Example: playerCT 7, start 9, direction 1. Slot 9 is neither addon, global nor built
     * in, so it is skipped. Slot 10 is built in, so the procedure is asked. If it returns true,
     * slot 11 then matches kashimo_nyoi_recall. If it returns false at 10, the result is empty.
     */
    public static Optional<AddonSelection> findNextAddonSelection(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double startSelect, int direction) {
        if (entity == null) {
            return Optional.empty();
        }
        double select = startSelect;
        for (int i = 0; i < 25; ++i) {
            AddonSelection addon = TechniqueSelectionOverrideService.matchAddonSelection(playerCT, select, entity);
            if (addon != null) {
                return Optional.of(addon);
            }
            // Only global or built-in slots consult the procedure, and any other non-addon slot is
            // passed over. A refusal stops the whole search, so a blocked built-in slot also hides
            // any addon slots beyond it.
            if ((TechniqueSelectionOverrideService.isGlobalSelection(select) || TechniqueSelectionOverrideService.isVanillaSelection(playerCT, select, entity)) && !ChangeTechniqueTestProcedure.execute(world, x, y, z, entity, playerCT, select)) {
                return Optional.empty();
            }
            // Step in the requested direction and wrap around the 0..21 selection range
            if ((select += (double)direction) < 0.0) {
                // Going below 0 jumps to 21 and going above 21 jumps to 0, whatever the step size.
                // For example, direction 1 from 21 gives 22, which becomes 0, and direction -1
                // from 0 becomes 21.
                select = 21.0;
                continue;
            }
            if (!(select > 21.0)) continue;
            select = 0.0;
        }
        // This is reached only after 25 probes with no addon match and no refusal.
        return Optional.empty();
    }

    /**
     * Slots 0 through 2 count as global for every playerCT, and so does slot 21. Because 0 to 2 is
     * a range test, a fractional value such as 1.5 also counts as global.
     */
    private static boolean isGlobalSelection(double select) {
        return select >= 0.0 && select <= 2.0 || Double.compare(select, 21.0) == 0;
    }

    /**
     * Lists the built-in slots for each supported playerCT. Any other playerCT returns false, so
     * its non-addon slots are never sent to the procedure. For playerCT 18, slots 17 to 19 count
     * only for a player that passes isCreative, and slots 11 to 13 count only when
     * hasGetoSpiritSelection finds stored spirit data.
     */
    private static boolean isVanillaSelection(double playerCT, double select, Entity entity) {
        if (Double.compare(playerCT, 2.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 5, 6, 7, 8, 15, 20);
        }
        if (Double.compare(playerCT, 7.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 5, 10, 15, 16, 17, 19, 20);
        }
        if (Double.compare(playerCT, 15.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 20);
        }
        if (Double.compare(playerCT, 18.0) == 0) {
            if (TechniqueSelectionOverrideService.isOneOf(select, 10, 15, 20)) {
                return true;
            }
            if (TechniqueSelectionOverrideService.isOneOf(select, 17, 18, 19)) {
                return TechniqueSelectionOverrideService.isCreative(entity);
            }
            if (select >= 11.0 && select <= 13.0) {
                return TechniqueSelectionOverrideService.hasGetoSpiritSelection(entity);
            }
            return false;
        }
        if (Double.compare(playerCT, 30.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 5, 6, 20);
        }
        if (Double.compare(playerCT, 33.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 6, 10, 15, 20);
        }
        if (Double.compare(playerCT, 34.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 6, 20);
        }
        if (Double.compare(playerCT, 39.0) == 0) {
            return TechniqueSelectionOverrideService.isOneOf(select, 5, 6, 7, 8, 9, 12, 14, 15, 20);
        }
        return false;
    }

    /**
     * Each supported playerCT has exactly one addon slot. Every result has passive true and cost
     * 0, and it carries the probed slot. physical is true only for kashimo_nyoi_recall and
     * nobara_nail_refill. For the gojo slot the null result when the player is ineligible is not a
     * refusal: slot 12 is not built in for playerCT 2, so the search simply moves on.
     */
    private static AddonSelection matchAddonSelection(double playerCT, double select, Entity entity) {
        if (Double.compare(playerCT, 2.0) == 0 && Double.compare(select, 12.0) == 0) {
            if (!TechniqueSelectionOverrideService.isGojoTeleportEligible(entity)) {
                return null;
            }
            return new AddonSelection("dordalin.technique.gojo_teleport", true, false, 0.0, select);
        }
        if (Double.compare(playerCT, 7.0) == 0 && Double.compare(select, 11.0) == 0) {
            return new AddonSelection("dordalin.technique.kashimo_nyoi_recall", true, true, 0.0, select);
        }
        if (Double.compare(playerCT, 15.0) == 0 && Double.compare(select, 11.0) == 0) {
            return new AddonSelection("dordalin.technique.mahito_repair", true, false, 0.0, select);
        }
        if (Double.compare(playerCT, 18.0) == 0 && Double.compare(select, 14.0) == 0) {
            return new AddonSelection("dordalin.technique.geto_pull", true, false, 0.0, select);
        }
        if (Double.compare(playerCT, 30.0) == 0 && Double.compare(select, 7.0) == 0) {
            return new AddonSelection("dordalin.technique.miguel_backstep", true, false, 0.0, select);
        }
        if (Double.compare(playerCT, 33.0) == 0 && Double.compare(select, 5.0) == 0) {
            return new AddonSelection("dordalin.technique.yaga_doll", true, false, 0.0, select);
        }
        if (Double.compare(playerCT, 34.0) == 0 && Double.compare(select, 5.0) == 0) {
            return new AddonSelection("dordalin.technique.nobara_nail_refill", true, true, 0.0, select);
        }
        if (Double.compare(playerCT, 39.0) == 0 && Double.compare(select, 10.0) == 0) {
            return new AddonSelection("dordalin.technique.yorozu_bullet", true, false, 0.0, select);
        }
        return null;
    }

    private static boolean isCreative(Entity entity) {
        return entity instanceof Player && ((Player)entity).m_7500_();
    }

    /**
     * Scans the keys data_cursed_spirit_manipulation1 through data_cursed_spirit_manipulation200.
     * It returns true at the first key whose numeric value is nonzero, or whose companion "_name"
     * string is non-empty.
     */
    private static boolean hasGetoSpiritSelection(Entity entity) {
        int slot;
        if (entity == null) {
            return false;
        }
        for (int i = 1; i <= 200; ++i) {
            slot = i;
            String key = "data_cursed_spirit_manipulation" + slot;
            if (entity.getPersistentData().m_128459_(key) != 0.0) {
                return true;
            }
            String name = entity.getPersistentData().m_128461_(key + "_name");
            if (name == null || name.isEmpty()) continue;
            return true;
        }
        return false;
    }

    /**
     * Only a ServerPlayer can qualify. A player that passes the same check used by isCreative
     * qualifies at once, skipping both the Six Eyes check and the advancement check. Any other
     * player needs Six Eyes first and then the dordalin:gojo_teleport advancement.
     */
    private static boolean isGojoTeleportEligible(Entity entity) {
        if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer)entity;
            if (player.m_7500_()) {
                return true;
            }
            if (!GojoSixEyesService.hasSixEyes(player)) {
                return false;
            }
            return TechniqueSelectionOverrideService.hasAdvancement(player, "dordalin", "gojo_teleport");
        }
        return false;
    }

    /**
     * Looks up the advancement through the player's server and returns that player's completion
     * flag for it. A missing server, an unknown advancement or any thrown error all give false.
     */
    private static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        try {
            Advancement adv = player.m_20194_().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(namespace, path));
            if (adv == null) {
                return false;
            }
            return player.m_8960_().m_135996_(adv).m_8193_();
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Compares the slot exactly against each integer with Double.compare. For example, 5.0 matches
     * 5, while 5.5 matches nothing and gives false.
     */
    private static boolean isOneOf(double select, int ... values) {
        int[] array = values;
        int length = values.length;
        int index = 0;
        while (index < length) {
            int value = array[index];
            if (Double.compare(select, value) == 0) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Holds the result handed back to callers. select records the slot where the match was found,
     * which can differ from the start slot passed in.
     */
    public static final class AddonSelection {
        public final String name;
        public final boolean passive;
        public final boolean physical;
        public final double cost;
        public final double select;

        public AddonSelection(String name, boolean passive, boolean physical, double cost, double select) {
            this.name = name;
            this.passive = passive;
            this.physical = physical;
            this.cost = cost;
            this.select = select;
        }
    }
}
