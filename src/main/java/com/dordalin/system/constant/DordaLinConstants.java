/*
 * Central holder of static final values shared across the mod: the mod id used by the deferred
 * registers, numeric character ids stored as doubles, tick timings, chance values, NBT and tag
 * keys, advancement ids and tuning numbers, plus one SLF4J logger named after the mod id. The
 * class keeps no mutable state. The ResourceLocation fields are parsed through create while the
 * class initialises, so a malformed id fails at that point rather than at first use.
 */
package com.dordalin.system.constant;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DordaLinConstants {
    /**
     * Namespace passed to each DeferredRegister in the init classes and used as the logger name;
     * changing it changes the namespace of every registry path built from it.
     */
    public static final String MOD_ID = "dordalin";
    public static final double RCT_THRESHOLD_BASE = 200.0;

    // ===== Character ids =====
    public static final double MAKI_ID = -1.0;
    /**
     * Character ids, starting with the negative one above, are doubles rather than ints, so
     * callers compare against values held as double; the sequence has gaps, so not every whole
     * number in the range maps to a constant here.
     */
    public static final double SUKUNA_ID = 1.0;
    public static final double GOJO_ID = 2.0;
    public static final double JOGO_ID = 4.0;
    public static final double OKKOTSU_ID = 5.0;
    public static final double MEGUMI_ID = 6.0;
    public static final double KASHIMO_ID = 7.0;
    public static final double DAGON_ID = 8.0;
    public static final double TSUKUMO_ID = 9.0;
    public static final double CHOSO_ID = 10.0;

    public static final double ISHIGORI_ID = 12.0;
    public static final double HANAMI_ID = 14.0;
    public static final double MAHITO_ID = 15.0;
    public static final double MAHORAGA_ID = 16.0;

    public static final double GETO_ID = 18.0;
    public static final double NAOYA_ID = 19.0;
    public static final double TODO_ID = 20.0;
    public static final double ITADORI_ID = 21.0;

    public static final double JINICHI_ID = 22.0;
    public static final double URAUME_ID = 24.0;
    public static final double SMALLPOX_DEITY_ID = 25.0;

    public static final double HIGURUMA_ID = 27.0;
    public static final double ANGEL_ID = 28.0;
    public static final double HAKARI_ID = 29.0;
    public static final double MIGUEL_ID = 30.0;

    public static final double YAGA_ID = 33.0;
    public static final double NOBARA_ID = 34.0;

    public static final double URO_ID = 38.0;
    public static final double YOROZU_ID = 39.0;
    public static final double INO_ID = 40.0;
    public static final double KAORI_ID = 41.0;
    public static final double ROZETSU_ID = 43.0;

    // ===== Common timings/rules =====
    public static final int HOLD_TICKS_REQUIRED = 60;
    /**
     * At 20 ticks per second, 20 * 60 * 2 = 2400 ticks, which is two minutes.
     */
    public static final int DOWNED_TIMEOUT_TICKS = 20 * 60 * 2;
    public static final int MAX_REVIVE_REMAINING = 3;

    // ===== RCT gains =====
    public static final double CORE_RCT_LEARN_CHANCE = 0.05;
    /**
     * Ten times the base learn chance above: 0.5 against 0.05.
     */
    public static final double CORE_RCT_LEARN_CHANCE_SIX_EYES = 0.5;
    public static final double PRODIGY_TALENT_ROLL_CHANCE = 0.05;

    // ===== Brain destruction =====
    public static final double BRAIN_DESTRUCTION_THRESHOLD = 20.0;
    /**
     * 20 * 90 = 1800 ticks, or 90 seconds at 20 ticks per second; the fatigue variant below is 20
     * * 300 = 6000 ticks, five minutes.
     */
    public static final int BRAIN_DAMAGE_DURATION_DEFAULT = 20 * 90;
    public static final int BRAIN_DAMAGE_DURATION_FATIGUE = 20 * 300;

    /**
     * Shared logger created at class initialisation and named by MOD_ID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Generic CE NBT / marker keys
    public static final String NBT_CNT6 = "cnt6";
    public static final String NBT_FRIEND_NUM = "friend_num";

    // Common NBT keys
    public static final String NBT_STRENGTH = "Strength";
    public static final String NBT_LEVEL = "Level";
    public static final String NBT_OWNER_UUID = "OWNER_UUID";

    // Curse power
    public static final String NBT_STORED_CURSE_POWER = "StoredCursePower";

    // Movement marker
    public static final String TAG_FORCE_MOVEMENT = "force_movement";

    /**
     * Same id text as GRADE_SPECIAL below, kept as a plain String for code that wants text instead
     * of a ResourceLocation.
     */
    public static final String ADV_SORCERER_GRADE_SPECIAL = "jujutsucraft:sorcerer_grade_special";

    /**
     * Each id is parsed once through create into a ResourceLocation in the jujutsucraft namespace,
     * not this mod's.
     */
    public static final ResourceLocation FAME_SPECIAL = create("jujutsucraft:fame_special");
    public static final ResourceLocation FAME_1 = create("jujutsucraft:fame_1");
    public static final ResourceLocation FAME_2 = create("jujutsucraft:fame_2");
    public static final ResourceLocation FAME_3 = create("jujutsucraft:fame_3");
    public static final ResourceLocation FAME_4 = create("jujutsucraft:fame_4");

    public static final ResourceLocation GRADE_SPECIAL = create("jujutsucraft:sorcerer_grade_special");
    public static final ResourceLocation GRADE_1 = create("jujutsucraft:sorcerer_grade_1");
    public static final ResourceLocation GRADE_1_SEMI = create("jujutsucraft:sorcerer_grade_1_semi");
    public static final ResourceLocation GRADE_2 = create("jujutsucraft:sorcerer_grade_2");
    public static final ResourceLocation GRADE_2_SEMI = create("jujutsucraft:sorcerer_grade_2_semi");
    public static final ResourceLocation GRADE_3 = create("jujutsucraft:sorcerer_grade_3");
    public static final ResourceLocation GRADE_4 = create("jujutsucraft:sorcerer_grade_4");

    public static final double PURPLE_SPEED = 3.0D;

    public static final double BLUE_MAX_CHARGE_THRESHOLD = 5.0;
    public static final double BLUE_VELOCITY = 1.5;
    public static final double BLUE_STOP_THRESHOLD = 0.3;
    public static final double RED_VELOCITY = 1.5;
    public static final double BLUE_DECELERATION = 0.05;

    public static final double BLUE_LIFETIME_MULTIPLIER = 20.0;

    /**
     * The key is used as written and is not built from MOD_ID.
     */
    public static final String KEY_PASSIVE_PURPLE = "jjaddon_passive_purple";

    public static final double SUKUNA_DEFENSE_RANGE = 5.0;

    public static final int PHYSICAL_ABILITY_LEVEL_THRESHOLD = 19;

    public static final double PHYSICAL_ABILITY_LOW_LEVEL_DIVISOR = 3.0;
    public static final double PHYSICAL_ABILITY_LOW_LEVEL_CAP = 4.0;

    public static final double PHYSICAL_ABILITY_HIGH_LEVEL_DIVISOR = 2.0;
    public static final double PHYSICAL_ABILITY_HIGH_LEVEL_SUBTRAHEND = 1.0;

    /**
     * Wraps ResourceLocation.parse, which splits the text at the colon into namespace and path and
     * throws on invalid characters; only the static initialisers above call it.
     */
    private static ResourceLocation create(String s) {
        return ResourceLocation.parse(s);
    }
}
