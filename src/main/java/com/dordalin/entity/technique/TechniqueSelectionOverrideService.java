/*
 * Decides where a technique-selection cycle lands when add-on techniques sit among the host's own
 * slots. findNextAddonSelection steps a select value through slots 0 to 21 with wraparound. At
 * each slot it first asks matchAddonSelection for an add-on owned by the player's CT id, then
 * defers to ChangeTechniqueTestProcedure at global or CT-specific host slots, and skips every
 * other slot. The Geto spirit slots and the Gojo teleport slot add checks on persistent data,
 * capability variables and advancements, and every lookup failure there resolves to false or empty
 * instead of an exception.
 */
package com.dordalin.entity.technique;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.system.util.TranslationKeyComponentService;

import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class TechniqueSelectionOverrideService {
    /**
     * Upper bound on spirit entries scanned. If none of the first 10000 is empty or matches, the
     * target index stays -1 and the slot is reported unavailable.
     */
    private static final int GETO_SPIRIT_SCAN_LIMIT = 10000;

    private TechniqueSelectionOverrideService() {}

    /**
     * Result of a successful match. Every instance built here has passive true and cost 0, and
     * physical is true only for Kashimo recall and Nobara refill.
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

    /**
     * Returns the first add-on slot reached from startSelect moving by direction. The result is
     * empty if ChangeTechniqueTestProcedure rejects a host slot first, or if 25 steps pass without
     * a match. For CT 34 starting at 3 with direction 1, slots 3 and 4 are skipped as non-host
     * slots and slot 5 returns the nail refill selection.
     */
    public static Optional<AddonSelection> findNextAddonSelection(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            double playerCT,
            double startSelect,
            int direction) {
        if (entity == null) return Optional.empty();

        double select = startSelect;
        for (int i = 0; i < 25; i++) {
            AddonSelection addon = matchAddonSelection(playerCT, select, entity);
            if (addon != null) return Optional.of(addon);

            if (isGlobalSelection(select) || isVanillaSelection(playerCT, select, entity)) {
                // A true result skips this host slot and keeps searching; false ends the search
                // with no add-on.
                if (ChangeTechniqueTestProcedure.execute(world, x, y, z, entity, playerCT, select)) {
                    select += direction;
                    // Wrapping resets to the far end regardless of overshoot: from 1 with
                    // direction -2, select becomes -1 and then 21.
                    if (select < 0.0D) {
                        select = 21.0D;
                    } else if (select > 21.0D) {
                        select = 0.0D;
                    }
                    continue;
                }
                return Optional.empty();
            }

            select += direction;
            if (select < 0.0D) {
                select = 21.0D;
            } else if (select > 21.0D) {
                select = 0.0D;
            }
        }
        return Optional.empty();
    }

    /**
     * Slots 0 to 2, fractional values between them included, and exactly 21 count as global for
     * every CT.
     */
    private static boolean isGlobalSelection(double select) {
        return (select >= 0.0D && select <= 2.0D)
                || Double.compare(select, 21.0D) == 0;
    }

    /**
     * Host slots per CT id. An unlisted CT id has no host slots, so only global slots reach
     * ChangeTechniqueTestProcedure for it.
     */
    private static boolean isVanillaSelection(double playerCT, double select, Entity entity) {
        if (Double.compare(playerCT, 2.0D) == 0) {
            return isOneOf(select, 5, 6, 7, 8, 15, 20);
        }
        if (Double.compare(playerCT, 7.0D) == 0) {
            return isOneOf(select, 5, 10, 15, 16, 17, 19, 20);
        }
        if (Double.compare(playerCT, 15.0D) == 0) {
            return isOneOf(select, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 20);
        }
        if (Double.compare(playerCT, 18.0D) == 0) {
            if (isOneOf(select, 10, 15, 20)) return true;
            // Slots 17 to 19 count only for a Player whose m_7500_ is true, and slots 11 to 13
            // only when isGetoSpiritSelectionAvailable finds an entry to move to.
            if (isOneOf(select, 17, 18, 19)) return isCreative(entity);
            if (select >= 11.0D && select <= 13.0D) return isGetoSpiritSelectionAvailable(entity, select);
            return false;
        }
        if (Double.compare(playerCT, 30.0D) == 0) {
            return isOneOf(select, 5, 6, 20);
        }
        if (Double.compare(playerCT, 33.0D) == 0) {
            return isOneOf(select, 6, 10, 15, 20);
        }
        if (Double.compare(playerCT, 34.0D) == 0) {
            return isOneOf(select, 6, 20);
        }
        if (Double.compare(playerCT, 39.0D) == 0) {
            return isOneOf(select, 5, 6, 7, 8, 9, 12, 14, 15, 20);
        }
        return false;
    }

    private static AddonSelection matchAddonSelection(double playerCT, double select, Entity entity) {
        if (Double.compare(playerCT, 2.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.GOJO_TELEPORT_SELECT) == 0) {
            // An ineligible Gojo gets null here, and since 12 is not a host slot for CT 2, the
            // search steps past it.
            if (!isGojoTeleportEligible(entity)) return null;
            return new AddonSelection(TechniqueSelectionConstants.GOJO_TELEPORT_NAME, true, false, 0.0D, select);
        }
        if (Double.compare(playerCT, 7.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.KASHIMO_NYOI_RECALL_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.KASHIMO_NYOI_RECALL_NAME, true, true, 0.0D, select);
        }
        if (Double.compare(playerCT, 15.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.MAHITO_REPAIR_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.MAHITO_REPAIR_NAME, true, false, 0.0D, select);
        }
        if (Double.compare(playerCT, 18.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.GETO_PULL_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.GETO_PULL_NAME, true, false, 0.0D, select);
        }
        if (Double.compare(playerCT, 30.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.MIGUEL_BACKSTEP_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.MIGUEL_BACKSTEP_NAME, true, false, 0.0D, select);
        }
        if (Double.compare(playerCT, 33.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.YAGA_DOLL_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.YAGA_DOLL_NAME, true, false, 0.0D, select);
        }
        if (Double.compare(playerCT, 34.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.NOBARA_NAIL_REFILL_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.NOBARA_NAIL_REFILL_NAME, true, true, 0.0D, select);
        }
        if (Double.compare(playerCT, 39.0D) == 0
                && Double.compare(select, TechniqueSelectionConstants.YOROZU_BULLET_SELECT) == 0) {
            return new AddonSelection(TechniqueSelectionConstants.YOROZU_BULLET_NAME, true, false, 0.0D, select);
        }
        return null;
    }

    private static boolean isCreative(Entity entity) {
        return entity instanceof Player player && player.m_7500_();
    }

    /**
     * Walks the numbered spirit entries from 1 until one holds a stored value of 0 or has a name
     * matching the current selection. It then picks a target by slot: 11 looks one entry back, 13
     * one forward, and 12 uses the matched entry itself.
     */
    private static boolean isGetoSpiritSelectionAvailable(Entity entity, double select) {
        if (entity == null) return false;
        String currentSelectionName = resolveCurrentGetoSpiritSelectionName(entity);
        int targetIndex = -1;
        for (int i = 1; i <= GETO_SPIRIT_SCAN_LIMIT; i++) {
            String baseKey = "data_cursed_spirit_manipulation" + i;
            if (Double.compare(entity.getPersistentData().m_128459_(baseKey), 0.0D) == 0) {
                // On reaching the first empty entry without a match, slot 11 targets entry 1, slot
                // 13 targets the last filled entry, and slot 12 gets false. With entries 1 to 3
                // filled and no match, i is 4, so slot 11 checks entry 1 and slot 13 checks entry
                // 3.
                if (Double.compare(select, 11.0D) == 0) {
                    targetIndex = 1;
                    break;
                }
                if (Double.compare(select, 13.0D) == 0) {
                    targetIndex = i - 1;
                    break;
                }
                return false;
            }
            String spiritName = entity.getPersistentData().m_128461_(baseKey + "_name");
            if (!spiritName.isEmpty() && matchesSpiritSelection(currentSelectionName, spiritName)) {
                // If the current selection matches entry 1, slot 11 targets 0, which
                // hasGetoSpiritName rejects. If it matches entry 3 of 3, slot 13 targets 4, which
                // passes only if entry 4 has a name or a nonzero value.
                if (Double.compare(select, 11.0D) == 0) {
                    targetIndex = i - 1;
                } else if (Double.compare(select, 13.0D) == 0) {
                    targetIndex = i + 1;
                } else {
                    targetIndex = i;
                }
                break;
            }
        }
        return hasGetoSpiritName(entity, targetIndex);
    }

    /**
     * Reads PlayerSelectCurseTechniqueName from the player variables capability. A null field, an
     * absent capability or any Throwable gives an empty string.
     */
    private static String resolveCurrentGetoSpiritSelectionName(Entity entity) {
        if (entity == null) return "";
        try {
            return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> {
                        JujutsucraftModVariables.PlayerVariables vars = cap;
                        return vars.PlayerSelectCurseTechniqueName == null
                                ? ""
                                : vars.PlayerSelectCurseTechniqueName;
                    })
                    .orElse("");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * An entry counts as present when its name string is non-empty or, failing that, its stored
     * value is nonzero; an index of 0 or below never does.
     */
    private static boolean hasGetoSpiritName(Entity entity, int index) {
        if (entity == null || index <= 0) return false;
        String name = entity.getPersistentData().m_128461_("data_cursed_spirit_manipulation" + index + "_name");
        if (name != null && !name.isEmpty()) return true;
        return Double.compare(entity.getPersistentData().m_128459_("data_cursed_spirit_manipulation" + index), 0.0D) != 0;
    }

    /**
     * The current name may carry a " ×" suffix, and "Foo ×2" matches spirit "Foo" directly by
     * prefix. Otherwise, the text before the first " ×" goes to
     * TranslationKeyComponentService.equalsKeyOrLocalized. The whole name goes there instead when
     * it has no such separator or starts with one.
     */
    private static boolean matchesSpiritSelection(String currentSelectionName, String spiritName) {
        if (currentSelectionName == null || spiritName == null) return false;
        if (currentSelectionName.startsWith(spiritName + " ×")) return true;

        int sep = currentSelectionName.indexOf(" ×");
        if (sep > 0) {
            String base = currentSelectionName.substring(0, sep);
            return TranslationKeyComponentService.equalsKeyOrLocalized(base, spiritName);
        }

        return TranslationKeyComponentService.equalsKeyOrLocalized(currentSelectionName, spiritName);
    }

    /**
     * Only a ServerPlayer can qualify. One whose m_7500_ is true always does; any other needs both
     * GojoSixEyesService.hasSixEyes and the dordalin:gojo_teleport advancement.
     */
    private static boolean isGojoTeleportEligible(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            if (player.m_7500_()) return true;
            if (!GojoSixEyesService.hasSixEyes(player)) return false;
            return hasAdvancement(player, "dordalin", "gojo_teleport");
        }
        return false;
    }

    /**
     * No server, an unknown advancement id or any Throwable gives false; otherwise the answer is
     * m_8193_ on the player's progress for that advancement.
     */
    private static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        if (player == null || player.m_20194_() == null) return false;
        try {
            Advancement adv = player.m_20194_()
                    .m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath(namespace, path));
            if (adv == null) return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses an exact comparison against whole numbers, so a fractional select such as 5.5 never
     * matches.
     */
    private static boolean isOneOf(double select, int... values) {
        for (int value : values) {
            if (Double.compare(select, value) == 0) return true;
        }
        return false;
    }
}
