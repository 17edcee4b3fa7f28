package com.dordalin.system.util;

/**
 * Centralized persistent-data (NBT) keys used throughout the addon.
 */
public final class PersistentDataKeys {

    /**
     * These strings are persisted NBT keys, so renaming one orphans values already saved under the
     * old name. Keys are case-sensitive: PRESS_BRAIN_DESTRUCTION and cnt_brain_destruction must
     * keep their exact spelling even though they lack the JJA_ prefix the others share. Each key
     * must stay unique, because two features writing the same key would overwrite each other's
     * data.
     */
    private PersistentDataKeys() {}

    // ── Brain Destruction ────────────────────────────────────────────────────
    /** Brain destruction press flag. */
    public static final String PRESS_BRAIN_DESTRUCTION = "PRESS_BRAIN_DESTRUCTION";

    /** Brain destruction counter. */
    public static final String CNT_BRAIN_DESTRUCTION = "cnt_brain_destruction";

    // ── Basket / Mahoraga ────────────────────────────────────────────────────
    /** Hollow Wicker Basket key mode. */
    public static final String HOLLOW_WICKER_BASKET_KEY_MODE = "JJA_HWB_KEY_MODE";

    /** Getō auto-mount countdown ticks. */
    public static final String GETO_AUTO_MOUNT_TICKS = "JJA_GETO_AUTO_MOUNT_TICKS";

    /** Override summon name for Getō mount logic. */
    public static final String GETO_SUMMON_NAME_OVERRIDE = "JJA_GETO_SUMMON_NAME_OVERRIDE";

    // ── CE Regeneration ─────────────────────────────────────────────────────
    /** Remainder fraction for CE regen accumulation. */
    public static final String CE_REGEN_REMAINDER = "JJA_CE_REGEN_REMAINDER";

    // ── Rika Hold / Orb ──────────────────────────────────────────────────────
    /** Rika hold-target active state. */
    public static final String RIKA_HOLD_ACTIVE = "JJA_RIKA_HOLD_ACTIVE";

    /** Rika hold-target entity id. */
    public static final String RIKA_HOLD_TARGET_ID = "JJA_RIKA_HOLD_TARGET_ID";

    /** Rika 2: stored curse power. */
    public static final String RIKA_2_STORED_CURSE_POWER = "JJA_RIKA_2_STORED_CURSE_POWER";

    // ── Sukuna Spectate ──────────────────────────────────────────────────────
    /** Sukuna spectate active state. */
    public static final String SUKUNA_SPECTATE_ACTIVE = "JJA_SUKUNA_SPECTATE_ACTIVE";

    /** UUID of the Sukuna entity being spectated. */
    public static final String SUKUNA_SPECTATE_ENTITY_UUID = "JJA_SUKUNA_SPECTATE_ENTITY_UUID";

    /** Original player game mode saved before spectate. */
    public static final String SUKUNA_SPECTATE_ORIG_GAMEMODE = "JJA_SUKUNA_SPECTATE_ORIG_GAMEMODE";

    // ── Tick Counters ────────────────────────────────────────────────────────
    /** Force-press-M ticks. */
    public static final String FORCE_PRESS_M_TICKS = "JJA_FORCE_PRESS_M_TICKS";

    /** Tick of the current RCT output batch. */
    public static final String RCT_OUTPUT_BATCH_TICK = "JJA_RCT_OUTPUT_BATCH_TICK";

    /** RCT output sources. */
    public static final String RCT_OUTPUT_SOURCES = "JJA_RCT_OUTPUT_SOURCES";

    /** Last player tick in which RCT output was externally fed. */
    public static final String RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK =
            "JJA_RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK";
}
