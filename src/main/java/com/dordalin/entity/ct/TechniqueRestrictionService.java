/*
 * Decides whether a player's cursed technique should be refused because of what they are holding.
 * The public entry turns the technique name into display text, reads the active technique number
 * from the player's mod variables capability, and checks two tables: a narrower one used when
 * either hand holds a blocking item, and a wider one used only when the main hand does. Names are
 * compared as translated strings, so every name constant is resolved once, when the class loads.
 * Helper predicates decide which held items count as blocking and which technique numbers may not
 * open a domain.
 */
package com.dordalin.entity.ct;

import java.util.LinkedHashSet;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static constants and methods, and the private constructor keeps it from being
 * instantiated.
 */
public final class TechniqueRestrictionService {

    private TechniqueRestrictionService() {}

    /**
     * Resolves a translation key to text in the language active at that moment. Static fields call
     * this during class load, so the constants are fixed in that language. The incoming technique
     * name is translated the same way, so both sides compare as display text.
     */
    private static String t(String key) {
        return Component.m_237115_(key).getString();
    }

    /**
     * Must stay above the alias set, because static fields initialize top to bottom and the alias
     * builder adds this value. Placed below it, the builder would read null, and Set.copyOf
     * rejects nulls.
     */
    private static final String DOMAIN_EXPANSION_NAME = t("effect.domain_expansion");
    /**
     * Holds the generic domain expansion name plus several character-specific domain names, all
     * treated alike by isDomainExpansionName.
     */
    private static final Set<String> DOMAIN_EXPANSION_ALIASES = buildDomainExpansionAliases();

    /**
     * Name constants are grouped by the technique number that uses them in the two switch tables.
     * Some, such as DISMANTLE and PIERCING_BLOOD, appear under more than one number.
     */
    private static final String GOJO_BLUE = t("jujutsu.technique.blue");
    private static final String GOJO_RED = t("jujutsu.technique.red");
    private static final String GOJO_BLUE_STRIKE = t("jujutsu.technique.gojo1");
    private static final String GOJO_PURPLE = t("jujutsu.technique.purple");
    private static final String GOJO_UNLIMITED_VOID = t("jujutsu.technique.unlimited_void");

    private static final String DISMANTLE = t("jujutsu.technique.dismantle");
    private static final String CLEAVE = t("jujutsu.technique.cleave");
    private static final String DIVINE_FLAME_OPEN = t("jujutsu.technique.open");
    private static final String MALEVOLENT_SHRINE = t("jujutsu.technique.malevolent_shrine");

    private static final String PIERCING_BLOOD = t("jujutsu.technique.choso3");
    private static final String CHOSO_SLICING = t("jujutsu.technique.choso1");
    private static final String CHOSO_CONVERGENCE = t("jujutsu.technique.choso2");

    private static final String CAR_THROWING = t("jujutsu.technique.mahoraga8");

    private static final String SHIKIGAMI_DOG_WHITE = t("entity.jujutsucraft.divine_dog_white");
    private static final String SHIKIGAMI_DOG_BLACK = t("entity.jujutsucraft.divine_dog_black");
    private static final String SHIKIGAMI_DOG_TOTALITY = t("entity.jujutsucraft.divine_dog_totality");
    private static final String SHIKIGAMI_NUE = t("entity.jujutsucraft.nue");
    private static final String SHIKIGAMI_NUE_TOTALITY = t("entity.jujutsucraft.nue_totality");
    private static final String SHIKIGAMI_GREAT_SERPENT = t("entity.jujutsucraft.great_serpent");
    private static final String SHIKIGAMI_TOAD = t("entity.jujutsucraft.toad");
    private static final String SHIKIGAMI_MAX_ELEPHANT = t("entity.jujutsucraft.max_elephant");
    private static final String SHIKIGAMI_RABBIT = t("entity.jujutsucraft.rabbit_escape");
    private static final String SHIKIGAMI_ROUND_DEER = t("entity.jujutsucraft.round_deer");
    private static final String SHIKIGAMI_PIERCING_OX = t("entity.jujutsucraft.piercing_ox");
    private static final String SHIKIGAMI_TIGER_FUNERAL = t("entity.jujutsucraft.tiger_funeral");
    private static final String SHIKIGAMI_MERGED_BEAST = t("entity.jujutsucraft.merged_beast_agito");
    private static final String SHIKIGAMI_MAHORAGA = t("entity.jujutsucraft.eight_handled_swrod_divergent_sila_divine_general_mahoraga");
    private static final String SHIKIGAMI_CHIMERA = t("jujutsu.technique.chimera_shadow_garden");

    private static final String BOOGIE_WOOGIE = t("jujutsu.technique.boogie_woogie");
    private static final String TODO_ULTRA = t("jujutsu.technique.todo_ultra");

    /**
     * Resolved from an advancement title key rather than a technique key, so it matches whatever
     * display text that title has.
     */
    private static final String OKKOTSU_COPY_URO = t("advancement.skill_copy_takako_uro.title");
    private static final String OKKOTSU_MUTUAL_LOVE = t("jujutsu.technique.okkotsu20");

    private static final String HAKARI_DOORS = t("jujutsu.technique.hakari6");
    private static final String HAKARI_IDLE_DEATH_GAMBLE = t("jujutsu.technique.hakari20");

    private static final String INO_KAICHI = t("jujutsu.technique.ino1");
    private static final String INO_RYU = t("jujutsu.technique.ino4");

    private static final String AIR_FREEZE = t("jujutsu.technique.air_explode");
    private static final String TIME_CELL_MOON_PALACE = t("entity.jujutsucraft.entity_time_cell_moon_palace");
    private static final String THIN_ICE_BREAKER = t("jujutsu.technique.uro10");
    private static final String ELECTROMAGNETIC_WAVES = t("jujutsu.technique.kashimo_energy_wave");
    private static final String JACOBS_LADDER = t("entity.jujutsucraft.entity_jacobs_ladder_circle");
    private static final String JINICHI_FIST = t("jujutsu.technique.jinichi5");
    private static final String JINICHI_FIST_STORM = t("jujutsu.technique.jinichi7");
    private static final String JINICHI_FIST_TOTALITY = t("jujutsu.technique.jinichi10");
    private static final String THREEFOLD_AFFLICTION = t("jujutsu.technique.yorozu20");
    private static final String ICE_SPEAR = t("jujutsu.technique.uraume_5");
    private static final String FROZEN = t("jujutsu.technique.uraume_6");
    private static final String FROST_CALM = t("jujutsu.technique.uraume_8");
    private static final String MAXIMUM_UZUMAKI = t("jujutsu.technique.uzumaki");
    private static final String WOMB_PROFUSION = t("entity.jujutsucraft.entity_womb_profusion");
    private static final String SHINING_SEA = t("jujutsu.technique.hanami_domain");
    private static final String DISASTER_TIDES = t("jujutsu.technique.dagon1");
    private static final String DEATH_SWARM = t("jujutsu.technique.dagon5");
    private static final String DISASTER_FLAMES = t("jujutsu.technique.flame_fire");
    private static final String FLAME_LASER = t("jujutsu.technique.flame_fire3");
    private static final String MAXIMUM_METEOR = t("jujutsu.technique.meteor");
    private static final String COFFIN_IRON_MOUNTAIN = t("jujutsu.technique.coffinofthe_iron_mountain");
    private static final String IDLE_TRANSFIGURATION = t("jujutsu.technique.idle_transfiguration");
    /**
     * Resolved from an entity name key, so the technique string passed in must equal that entity's
     * display name to match.
     */
    private static final String MAHITO_HANDS = t("entity.jujutsucraft.entity_mahito_hand_3");
    private static final String MAHITO_HUMAN_BULLET = t("jujutsu.technique.mahito7");
    /**
     * This and the two body-repel constants are used only as substring tests in
     * isSoulMultiplicity, never with equals.
     */
    private static final String MAHITO_SOUL_MULTIPLICITY = t("jujutsu.technique.mahito_soul_multiplicity");
    private static final String MAHITO_BODY_REPEL_SINGLE = t("jujutsu.technique.mahito_body_repel1");
    private static final String MAHITO_BODY_REPEL_MULTI = t("jujutsu.technique.mahito_body_repel2");
    /**
     * Three gravestone entity names, matched as a set under technique 25 in both tables.
     */
    private static final Set<String> GRAVESTONES = buildGravestones();

    /**
     * Returns true when the technique must be refused. Because a blocked main hand also makes
     * anyHandBlocked true, the main-hand table only adds refusals on top of the any-hand table.
     * Example: technique 2 with an item only in the off hand, casting Blue, passes the any-hand
     * table (which lists only Purple) and returns false at the main-hand check. The same item in
     * the main hand matches case 2 and returns true.
     */
    public static boolean shouldBlockTechnique(Player player, String techniqueName) {
        if (player == null) return false;
        // Wearing this chestplate exempts the player from every rule below, whatever they hold.
        if (isSukunaBodyChestplateEquipped(player)) return false;

        boolean mainHandBlocked = isMainHandBlocked(player);
        // The off hand is checked only when the main hand does not already block.
        boolean anyHandBlocked = mainHandBlocked || isOffHandBlocked(player);

        // The name may be a translation key or an already translated name
        String name = techniqueName == null ? "" : techniqueName;
        // If the string is a translation key, its translation replaces it. Text that is already
        // translated comes back unchanged and is kept. Any exception leaves the raw name in place.
        try {
            String translated = Component.m_237115_(name).getString();
            if (translated != null && !translated.isBlank() && !translated.equals(name)) {
                name = translated;
            }
        } catch (Throwable ignored) {}
        // With both hands empty or holding exempt items, nothing is refused.
        if (!anyHandBlocked) return false;
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        // Without the mod's player variables no technique number is known, so nothing is refused.
        if (vars == null) return false;

        // SecondTechnique picks which stored technique is active. The double is rounded, so 14.6
        // becomes 15 and lands on case 15, while 14.4 becomes 14.
        double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        long techId = Math.round(activeTechnique);
        double selectedTechnique = vars.PlayerSelectCurseTechnique;

        // Refusals in this table apply even when only the off hand holds a blocking item.
        if (anyHandBlocked && shouldBlockWhenAnyHand(player, name, techId, selectedTechnique)) {
            return true;
        }

        if (!mainHandBlocked) return false;

        if (isRozetsuDomainExpansionBlocked(techId, name, selectedTechnique)) {
            return true;
        }

        // Technique numbers in this list keep their other moves under the switch but may not open
        // a domain while the main hand is blocked.
        if (isDomainExpansionBlockedTechId(techId) && isDomainExpansionName(name)) {
            return true;
        }

        // A technique number with no case here adds no main-hand refusals beyond the domain rules
        // above.
        return switch ((int) techId) {
            case 1 -> name.equals(DISMANTLE)
                    || name.equals(CLEAVE)
                    || name.equals(DIVINE_FLAME_OPEN)
                    || name.equals(MALEVOLENT_SHRINE);

            case 2 -> name.equals(GOJO_BLUE)
                    || name.equals(GOJO_RED)
                    || name.equals(GOJO_BLUE_STRIKE)
                    || name.equals(GOJO_PURPLE)
                    || name.equals(GOJO_UNLIMITED_VOID);

            case 4 -> name.equals(DISASTER_FLAMES)
                    || name.equals(FLAME_LASER)
                    || name.equals(MAXIMUM_METEOR)
                    || name.equals(COFFIN_IRON_MOUNTAIN);
            case 5 -> name.equals(OKKOTSU_COPY_URO)
                    || name.equals(OKKOTSU_MUTUAL_LOVE);

            case 6 -> name.equals(SHIKIGAMI_DOG_WHITE)
                    || name.equals(SHIKIGAMI_DOG_BLACK)
                    || name.equals(SHIKIGAMI_DOG_TOTALITY)
                    || name.equals(SHIKIGAMI_NUE)
                    || name.equals(SHIKIGAMI_NUE_TOTALITY)
                    || name.equals(SHIKIGAMI_GREAT_SERPENT)
                    || name.equals(SHIKIGAMI_TOAD)
                    || name.equals(SHIKIGAMI_MAX_ELEPHANT)
                    || name.equals(SHIKIGAMI_RABBIT)
                    || name.equals(SHIKIGAMI_ROUND_DEER)
                    || name.equals(SHIKIGAMI_PIERCING_OX)
                    || name.equals(SHIKIGAMI_TIGER_FUNERAL)
                    || name.equals(SHIKIGAMI_MERGED_BEAST)
                    || name.equals(SHIKIGAMI_MAHORAGA)
                    || name.equals(SHIKIGAMI_CHIMERA);

            case 7 -> name.equals(ELECTROMAGNETIC_WAVES)
                    || isDomainExpansionName(name);

            case 8 -> name.equals(DISASTER_TIDES)
                    || name.equals(DEATH_SWARM);

            case 9 -> isDomainExpansionName(name);

            case 10 -> name.equals(CHOSO_SLICING)
                    || name.equals(CHOSO_CONVERGENCE)
                    || name.equals(PIERCING_BLOOD)
                    || isDomainExpansionName(name);

            case 12 -> isDomainExpansionName(name);

            case 14 -> name.equals(SHINING_SEA);

            case 15 -> {
                // Idle Transfiguration is refused only while the player lacks the domain expansion
                // effect, so it stays usable while that effect is active.
                if (name.equals(IDLE_TRANSFIGURATION) && !hasDomainExpansionEffect(player)) {
                    yield true;
                }
                if (name.equals(MAHITO_HANDS) || name.equals(MAHITO_HUMAN_BULLET)) {
                    yield true;
                }
                // Soul multiplicity is matched by substring, since its name is composed with a
                // body-repel name rather than stored as one constant.
                yield isSoulMultiplicity(name);
            }

            case 16 -> name.equals(CAR_THROWING);

            case 18 -> name.equals(MAXIMUM_UZUMAKI)
                    || name.equals(WOMB_PROFUSION);

            case 19 -> name.equals(AIR_FREEZE)
                    || name.equals(TIME_CELL_MOON_PALACE);

            case 20 -> name.equals(BOOGIE_WOOGIE)
                    || name.equals(TODO_ULTRA)
                    || isDomainExpansionName(name);

            case 21 -> name.equals(DISMANTLE)
                    || name.equals(PIERCING_BLOOD)
                    || isDomainExpansionName(name);

            case 22 -> name.equals(JINICHI_FIST)
                    || name.equals(JINICHI_FIST_STORM)
                    || name.equals(JINICHI_FIST_TOTALITY);

            case 24 -> name.equals(ICE_SPEAR)
                    || name.equals(FROZEN)
                    || name.equals(FROST_CALM)
                    || isDomainExpansionName(name);

            case 25 -> GRAVESTONES.contains(name)
                    || isDomainExpansionName(name);

            case 28 -> name.equals(JACOBS_LADDER)
                    || isDomainExpansionName(name);
            case 29 -> name.equals(HAKARI_DOORS)
                    || name.equals(HAKARI_IDLE_DEATH_GAMBLE);

            case 38 -> name.equals(THIN_ICE_BREAKER)
                    || isDomainExpansionName(name);

            case 39 -> name.equals(THREEFOLD_AFFLICTION);

            case 40 -> name.equals(INO_KAICHI)
                    || name.equals(INO_RYU)
                    || isDomainExpansionName(name);

            default -> false;
        };
    }

    /**
     * Any non-empty main-hand stack blocks except for the exemptions below. An exception while
     * reading the stack counts as not blocked.
     */
    public static boolean isMainHandBlocked(Player player) {
        if (player == null) return false;
        try {
            ItemStack main = player.m_21205_();

            // An empty hand never blocks.
            if (main == null || main.m_41619_()) return false;
            // Mahito's hand items are exempt only for a player whose active technique rounds to
            // 15.
            if (isMahitoPlayer(player) && isMahitoHandItem(main)) return false;
            // The copied cursed technique item is exempt for every player.
            if (main.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) return false;

            // Gavels are exempt only for a player whose active technique rounds to 27. Anyone else
            // holding one is blocked.
            if (isHigurumaGavelItem(main) && isHigurumaPlayer(player)) {
                return false;
            }

            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Applies the same exemptions as isMainHandBlocked to the off hand, so a change to one should
     * be mirrored in the other.
     */
    private static boolean isOffHandBlocked(Player player) {
        if (player == null) return false;
        try {
            ItemStack off = player.m_21206_();
            if (off == null || off.m_41619_()) return false;
            if (isMahitoPlayer(player) && isMahitoHandItem(off)) return false;
            if (off.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) return false;

            if (isHigurumaGavelItem(off) && isHigurumaPlayer(player)) {
                return false;
            }

            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Reads the chest slot and compares its item with the Sukuna body chestplate. An exception
     * counts as not worn, so the normal rules then apply.
     */
    private static boolean isSukunaBodyChestplateEquipped(Player player) {
        if (player == null) return false;
        try {
            ItemStack stack = player.m_6844_(EquipmentSlot.CHEST);
            return stack != null && stack.m_41720_() == JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Narrower lists than the main-hand table: case 2 has only Purple and case 8 only Death Swarm.
     * The moves listed here are refused even when only the off hand holds an item.
     */
    private static boolean shouldBlockWhenAnyHand(
            Player player,
            String name,
            long techId,
            double selectedTechnique
    ) {
        // Technique 43 is checked before the switch because it has no case of its own.
        if (isRozetsuDomainExpansionBlocked(techId, name, selectedTechnique)) {
            return true;
        }

        if (isAnyHandDomainExpansionBlockedTechId(techId) && isDomainExpansionName(name)) {
            return true;
        }

        return switch ((int) techId) {

            case 1 -> name.equals(DIVINE_FLAME_OPEN)
                    || name.equals(MALEVOLENT_SHRINE);
            case 2 -> name.equals(GOJO_PURPLE);
            case 4 -> name.equals(FLAME_LASER)
                    || name.equals(MAXIMUM_METEOR)
                    || name.equals(COFFIN_IRON_MOUNTAIN);

            case 5 -> name.equals(OKKOTSU_MUTUAL_LOVE);

            case 6 -> name.equals(SHIKIGAMI_DOG_WHITE)
                    || name.equals(SHIKIGAMI_DOG_BLACK)
                    || name.equals(SHIKIGAMI_DOG_TOTALITY)
                    || name.equals(SHIKIGAMI_NUE)
                    || name.equals(SHIKIGAMI_TOAD)
                    || name.equals(PIERCING_BLOOD)
                    || name.equals(SHIKIGAMI_RABBIT)
                    || name.equals(SHIKIGAMI_ROUND_DEER)
                    || name.equals(SHIKIGAMI_PIERCING_OX)
                    || name.equals(SHIKIGAMI_TIGER_FUNERAL)
                    || name.equals(SHIKIGAMI_MERGED_BEAST)
                    || name.equals(SHIKIGAMI_MAHORAGA)
                    || name.equals(SHIKIGAMI_CHIMERA);
            case 7 -> name.equals(ELECTROMAGNETIC_WAVES)
                    || isDomainExpansionName(name);

            case 8 -> name.equals(DEATH_SWARM);

            case 9 -> isDomainExpansionName(name);

            case 10 -> name.equals(CHOSO_SLICING)
                    || name.equals(CHOSO_CONVERGENCE)
                    || name.equals(PIERCING_BLOOD)
                    || isDomainExpansionName(name);
            case 12 -> isDomainExpansionName(name);
            case 14 -> name.equals(SHINING_SEA);
            case 15 -> {
                if (name.equals(IDLE_TRANSFIGURATION) && !hasDomainExpansionEffect(player)) {
                    yield true;
                }
                if (name.equals(MAHITO_HANDS)) {
                    yield true;
                }
                yield isSoulMultiplicity(name);
            }
            case 16 -> name.equals(CAR_THROWING);
            case 18 -> name.equals(WOMB_PROFUSION);

            case 19 -> name.equals(TIME_CELL_MOON_PALACE);

            case 20 -> name.equals(BOOGIE_WOOGIE)
                    || isDomainExpansionName(name);
            case 21 -> name.equals(PIERCING_BLOOD)
                    || isDomainExpansionName(name);

            case 24 -> name.equals(ICE_SPEAR)
                    || isDomainExpansionName(name);

            case 25 -> GRAVESTONES.contains(name)
                    || isDomainExpansionName(name);

            case 28 -> name.equals(JACOBS_LADDER)
                    || isDomainExpansionName(name);
            case 29 -> name.equals(HAKARI_DOORS)
                    || name.equals(HAKARI_IDLE_DEATH_GAMBLE);

            case 38 -> isDomainExpansionName(name);

            case 39 -> name.equals(THREEFOLD_AFFLICTION);

            case 40 -> name.equals(INO_KAICHI)
                    || name.equals(INO_RYU)
                    || isDomainExpansionName(name);

            default -> false;
        };
    }

    /**
     * Matches either of the two Mahito hand items. An empty stack never matches.
     */
    private static boolean isMahitoHandItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        return stack.m_41720_() == JujutsucraftModItems.MAHITO_HAND_1.get()
                || stack.m_41720_() == JujutsucraftModItems.MAHITO_HAND_2.get();
    }

    /**
     * These numbers have their domain refused only with a blocked main hand. Number 22 also has
     * its own switch case, which refuses its fist moves.
     */
    private static boolean isDomainExpansionBlockedTechId(long techId) {
        return techId == 35L
                || techId == 30L
                || techId == 41L
                || techId == 34L
                || techId == 3L
                || techId == 36L
                || techId == 13L
                || techId == 11L
                || techId == 33L
                || techId == 26L
                || techId == 32L
                || techId == 22L
                || techId == 37L
                || techId == 23L
                || techId == 17L
                ;
    }

    /**
     * For technique 43, a domain name is refused. So is any cast while the selected technique
     * equals 20, within 0.001 because it is stored as a double: 19.9995 is refused, 20.01 is not.
     */
    private static boolean isRozetsuDomainExpansionBlocked(long techId, String name, double selectedTechnique) {
        if (techId != 43L) return false;
        if (isDomainExpansionName(name)) return true;
        return Math.abs(selectedTechnique - 20.0D) < 0.001D;
    }

    /**
     * A null or blank name is never a domain. The generic name is checked directly, although the
     * alias set also contains it.
     */
    private static boolean isDomainExpansionName(String name) {
        if (name == null || name.isBlank()) return false;
        if (name.equals(DOMAIN_EXPANSION_NAME)) return true;
        return DOMAIN_EXPANSION_ALIASES.contains(name);
    }

    /**
     * Numbers whose domain is refused with an item in either hand. It currently holds the same
     * numbers as the main-hand list, so for these a domain is refused whichever hand holds the
     * item.
     */
    private static boolean isAnyHandDomainExpansionBlockedTechId(long techId) {
        return techId == 35L
                || techId == 30L
                || techId == 41L
                || techId == 34L
                || techId == 3L
                || techId == 36L
                || techId == 13L
                || techId == 11L
                || techId == 33L
                || techId == 26L
                || techId == 32L
                || techId == 22L
                || techId == 37L
                || techId == 23L
                || techId == 17L;
    }

    /**
     * The LinkedHashSet merges keys that translate to the same text. Set.copyOf then produces an
     * unmodifiable set and throws if any element is null.
     */
    private static Set<String> buildDomainExpansionAliases() {
        Set<String> aliases = new LinkedHashSet<>();
        aliases.add(DOMAIN_EXPANSION_NAME);
        aliases.add(t("jujutsu.technique.nanami_domain"));
        aliases.add(t("jujutsu.technique.rozetsu_domain"));
        aliases.add(t("jujutsu.technique.tsukumo_domain"));
        aliases.add(t("jujutsu.technique.ishigori_domain"));
        aliases.add(t("jujutsu.technique.kashimo_domain"));
        return Set.copyOf(aliases);
    }

    /**
     * Built the same way as the alias set, yielding an unmodifiable set of at most three names.
     */
    private static Set<String> buildGravestones() {
        Set<String> names = new LinkedHashSet<>();
        names.add(t("entity.jujutsucraft.gravestone_1"));
        names.add(t("entity.jujutsucraft.gravestone_2"));
        names.add(t("entity.jujutsucraft.gravestone_3"));
        return Set.copyOf(names);
    }

    /**
     * The name must begin with the soul multiplicity text and contain either body-repel text. The
     * soul multiplicity text alone, or a body-repel name alone, does not match.
     */
    private static boolean isSoulMultiplicity(String name) {
        if (name == null || name.isBlank()) return false;
        if (!name.startsWith(MAHITO_SOUL_MULTIPLICITY)) return false;
        return name.contains(MAHITO_BODY_REPEL_SINGLE) || name.contains(MAHITO_BODY_REPEL_MULTI);
    }

    /**
     * If the effect cannot be read or resolves to null, this reports no effect, so Idle
     * Transfiguration is then refused.
     */
    private static boolean hasDomainExpansionEffect(Player player) {
        try {
            MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            return domain != null && player.m_21023_(domain);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches any of the three gavel variants. An empty stack never matches.
     */
    private static boolean isHigurumaGavelItem(ItemStack item) {
        if (item == null || item.m_41619_()) return false;
        return item.m_41720_() == JujutsucraftModItems.GAVEL.get()
                || item.m_41720_() == JujutsucraftModItems.GAVEL_LONG.get()
                || item.m_41720_() == JujutsucraftModItems.GAVEL_BIG.get();
    }

    /**
     * Uses the same active-technique choice and rounding as shouldBlockTechnique, so 26.5 rounds
     * to 27 and counts. A missing capability or an exception counts as not matching.
     */
    private static boolean isHigurumaPlayer(Player player) {
        if (player == null) return false;
        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars == null) return false;
            double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            return Math.round(activeTechnique) == 27L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same rounding rule with number 15, which keeps the hand-item exemption in step with case 15
     * of both tables.
     */
    private static boolean isMahitoPlayer(Player player) {
        if (player == null) return false;
        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars == null) return false;
            double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            return Math.round(activeTechnique) == 15L;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
