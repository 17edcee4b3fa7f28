package com.dordalin.constant;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DordaLinConstants {

    // ==================== MOD ====================
    public static final String MOD_ID = "dordalin";

    // ================== SORCERER IDs ==================
    public static final double RCT_THRESHOLD_BASE = 400.0;
    /**
     * Values are not contiguous (3, 11, 13, 17, 23, 26, 31, 32, 35-37 and 42 have no constant), so
     * never derive an ID by counting. MAKI_ID is negative, so a check like id > 0 would exclude
     * it.
     */
    public static final double MAKI_ID = -1.0;   // Zenin Maki
    public static final double SUKUNA_ID = 1.0;   // Ryomen Sukuna
    public static final double GOJO_ID = 2.0;   // Gojo Satoru
    public static final double JOGO_ID = 4.0;   // Jogo
    public static final double OKKOTSU_ID = 5.0;   // Okkotsu Yuuta
    public static final double MEGUMI_ID = 6.0;   // Fushiguro Megumi
    public static final double KASHIMO_ID = 7.0;   // Kashimo Hajime
    public static final double DAGON_ID = 8.0;   // Dagon
    public static final double TSUKUMO_ID = 9.0;   // Tsukumo Yuki
    public static final double CHOSO_ID = 10.0;  // Choso

    public static final double ISHIGORI_ID = 12.0;  // Ishigori
    public static final double HANAMI_ID = 14.0;  // Hanami
    public static final double MAHITO_ID = 15.0;  // Mahito
    public static final double MAHORAGA_ID = 16.0;  // Mahoraga

    public static final double GETO_ID = 18.0;  // Geto Suguru
    public static final double NAOYA_ID = 19.0;  // Zenin Naoya
    public static final double TODO_ID = 20.0;  // Aoi Todo
    public static final double ITADORI_ID = 21.0;  // Itadori Yuuji
    public static final double JINICHI_ID = 22.0;  // Zenin Jinichi
    public static final double URAUME_ID = 24.0;  // Uraume
    public static final double SMALLPOX_DEITY_ID = 25.0;  // Smallpox Deity
    public static final double HIGURUMA_ID = 27.0;  // Higuruma Hiromi
    public static final double ANGEL_ID = 28.0;  // Angel
    public static final double HAKARI_ID = 29.0;  // Kinji Hakari
    public static final double MIGUEL_ID = 30.0;  // Miguel

    public static final double YAGA_ID = 33.0;  // Yaga Masamichi
    public static final double NOBARA_ID = 34.0;  // Kugisaki Nobara
    public static final double URO_ID = 38.0;  // Uro Takako
    public static final double YOROZU_ID = 39.0;  // Yorozu
    public static final double INO_ID = 40.0;  // Ino Takuma
    public static final double KAORI_ID = 41.0;  // Kaori Yoshino
    public static final double ROZETSU_ID = 43.0;  // Rozetsu

    // ==================== TIMERS & DURATIONS ====================
    public static final int HOLD_TICKS_REQUIRED = 60;            // 3 detik
    /**
     * 20 ticks per second × 60 × 2 = 2400 ticks, which is 2 minutes.
     */
    public static final int DOWNED_TIMEOUT_TICKS = 20 * 60 * 2;
    public static final int MAX_REVIVE_REMAINING = 3;
    // ==================== RCT1 TALENT SETTINGS ====================
    /**
     * Chance to learn RCT1 via Core (5%).
     */
    public static final double CORE_RCT_LEARN_CHANCE = 0.05; // 5%

    /**
     * Chance to learn RCT1 from Six Eyes acquisition (50%).
     */
    public static final double CORE_RCT_LEARN_CHANCE_SIX_EYES = 0.50; // 50%

// ==================== PRODIGY TALENT SETTINGS ====================
    /**
     * Chance to roll a random prodigy talent (5% per attempt).
     */
    public static final double PRODIGY_TALENT_ROLL_CHANCE = 0.05; // 5%

// ==================== BRAIN DESTRUCTION SETTINGS ====================
    /**
     * CE/CP drain threshold for triggering brain destruction.
     */
    public static final double BRAIN_DESTRUCTION_THRESHOLD = 20.0;

    /**
     * Duration for normal brain damage (in ticks).
     * Default: 1800 ticks = 90 seconds = 1.5 minutes
     */
    public static final int BRAIN_DAMAGE_DURATION_DEFAULT = 20 * 90; // 1.5 minutes

    /**
     * Duration for Magic Dilution brain damage (in ticks).
     * Default: 20 * 300 = 6000 ticks = 300 seconds = 5 minutes
     */
    public static final int BRAIN_DAMAGE_DURATION_FATIGUE = 20 * 300; // 5 minutes
    // ==================== NBT TAGS ====================
    public static final String NBT_CNT6 = "cnt6";
    /**
     * These keys are stored in saved data and are case-sensitive ("Strength" vs "friend_num").
     * Renaming one orphans values already written under the old key.
     */
    public static final String NBT_FRIEND_NUM = "friend_num";
    public static final String NBT_STRENGTH = "Strength";
    public static final String NBT_LEVEL = "Level";
    public static final String TAG_FORCE_MOVEMENT = "force_movement";

    // ==================== ADVANCEMENTS ====================
    public static final String ADV_SORCERER_GRADE_SPECIAL = "jujutsucraft:sorcerer_grade_special";
    // ==================== BLUE/RED/PURPLE PROJECTILE CONSTANTS ====================
    public static final double PURPLE_SPEED = 3.0; // Kecepatan purple
    // ==================== BLUE PROJECTILE CONSTANTS ====================
    public static final double BLUE_MAX_CHARGE_THRESHOLD = 5.0;
    public static final double BLUE_VELOCITY = 1.5; // Kecepatan statis untuk Blue
    public static final double BLUE_STOP_THRESHOLD = 0.3; // Threshold kecepatan untuk mulai meluruh
    // ==================== RED PROJECTILE CONSTANTS ====================
    public static final double RED_VELOCITY = 1.5; // Kecepatan sama dengan Blue
    /**
     * If this is subtracted from BLUE_VELOCITY each tick, speed falls from 1.5 to the 0.3 stop
     * threshold in (1.5 - 0.3) / 0.05 = 24 ticks.
     */
    public static final double BLUE_DECELERATION = 0.05; // Decay per tick
    /**
     * At BLUE_MAX_CHARGE_THRESHOLD (5.0) this gives 5 × 20 = 100 ticks, which is 5 seconds.
     */
    public static final double BLUE_LIFETIME_MULTIPLIER = 20.0; // Lifetime = charge × 20 ticks
    // ------------------ PASSIVE PURPLE (TOGGLE PASSIVE) ------------------
    public static final String KEY_PASSIVE_PURPLE = "jjaddon_passive_purple";
    // ==================== HEIAN DEFENSE CONSTANTS ====================
    public static final double SUKUNA_DEFENSE_RANGE = 5.0;
    // ==================== PHYSICAL ABILITY CONSTANTS ====================
    // Level threshold for formula change
// Below 19: level / 3 (max 4)
// Above 19: (level / 2) - 1
    public static final int PHYSICAL_ABILITY_LEVEL_THRESHOLD = 19;
    /**
     * Worked values: level 9 gives 9 / 3 = 3. Level 12 already reaches the cap of 4, so levels 12
     * to 18 all give 4. Level 20 gives 20 / 2 - 1 = 9, so the value jumps from 4 to 9 across the
     * threshold.
     */
    public static final double PHYSICAL_ABILITY_LOW_LEVEL_DIVISOR = 3.0;
    public static final double PHYSICAL_ABILITY_LOW_LEVEL_CAP = 4.0;
    public static final double PHYSICAL_ABILITY_HIGH_LEVEL_DIVISOR = 2.0;
    public static final double PHYSICAL_ABILITY_HIGH_LEVEL_SUBTRAHEND = 1.0;

    // ==================== HELPER METHOD ====================
    private static ResourceLocation create(String name) {
        // ResourceLocation.parse throws on an invalid string. Every call here runs in a static
        // initializer, so one bad literal fails initialization of the whole class.
        return ResourceLocation.parse(name);
    }

    // ==================== FAME IDs ====================
    public static final ResourceLocation FAME_SPECIAL = create("jujutsucraft:fame_special");
    public static final ResourceLocation FAME_1 = create("jujutsucraft:fame_1");
    public static final ResourceLocation FAME_2 = create("jujutsucraft:fame_2");
    public static final ResourceLocation FAME_3 = create("jujutsucraft:fame_3");
    public static final ResourceLocation FAME_4 = create("jujutsucraft:fame_4");

    // ==================== SORCERER GRADE IDs ====================
    public static final ResourceLocation GRADE_SPECIAL = create("jujutsucraft:sorcerer_grade_special");
    /**
     * GRADE_SPECIAL is built from the same string as ADV_SORCERER_GRADE_SPECIAL, so change both
     * together.
     */
    public static final ResourceLocation GRADE_1 = create("jujutsucraft:sorcerer_grade_1");
    public static final ResourceLocation GRADE_1_SEMI = create("jujutsucraft:sorcerer_grade_1_semi");
    public static final ResourceLocation GRADE_2 = create("jujutsucraft:sorcerer_grade_2");
    public static final ResourceLocation GRADE_2_SEMI = create("jujutsucraft:sorcerer_grade_2_semi");
    public static final ResourceLocation GRADE_3 = create("jujutsucraft:sorcerer_grade_3");
    public static final ResourceLocation GRADE_4 = create("jujutsucraft:sorcerer_grade_4");

    // ==================== LOGGER ====================
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
}
