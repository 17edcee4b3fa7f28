/*
 * Collects the string keys used for entity persistent data so that writers and readers share one
 * spelling. Most strings carry a JJA_ prefix while some are plain names in mixed case. Data saved
 * under a key is only found again under the same string, so changing a value here leaves anything
 * stored under the old string unread.
 */
package com.dordalin.util;

public final class PersistentDataKeys {

	private PersistentDataKeys() {
	}

	/**
	 * These four keep unprefixed strings, and one is lower case, so each must be spelled exactly
	 * as written wherever the data is read.
	 */
	public static final String CURSED_SPIRIT = "CursedSpirit";

	public static final String PRESS_BRAIN_DESTRUCTION = "PRESS_BRAIN_DESTRUCTION";

	public static final String CNT_BRAIN_DESTRUCTION = "cnt_brain_destruction";

	public static final String PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN = "PRESS_BRAIN_DESTRUCTION_BLOCKED_MSG_SHOWN";

	public static final String GOJO_TELEPORT_CHARGE_START_TICK = "JJA_GOJO_TELEPORT_CHARGE_START_TICK";

	public static final String GOJO_TELEPORT_CHARGING = "JJA_GOJO_TELEPORT_CHARGING";

	/**
	 * The constant's name differs from its string, which starts with TECH_SLOT_.
	 */
	public static final String SKILL_REGISTER_MODE = "TECH_SLOT_REGISTER_MODE";

	/**
	 * These three values end in an underscore and are named as prefixes; TECH_SLOT_ is also the
	 * start of TECH_SLOT_NAME_ and TECH_SLOT_REGISTER_MODE, so matching keys by
	 * TECH_SLOT_KEY_PREFIX alone also matches those.
	 */
	public static final String PRESS_SLOT_PREFIX = "PRESS_SLOT_";

	public static final String TECH_SLOT_KEY_PREFIX = "TECH_SLOT_";

	public static final String TECH_SLOT_NAME_PREFIX = "TECH_SLOT_NAME_";

	public static final String LEVEL_BONUS_APPLIED = "LEVEL_BONUS_APPLIED";

	public static final String LEVEL_BONUS_BASELINE = "LEVEL_BONUS_BASELINE";

	public static final String SMOOTH_PRAYER_SONG = "SMOOTH_PRAYER_SONG";

	public static final String MIGUEL_BACKSTEP_TECHNIQUE = "JJA_MIGUEL_BACKSTEP_TECHNIQUE";

	public static final String GETO_AUTO_MOUNT_TICKS = "JJA_GETO_AUTO_MOUNT_TICKS";

	public static final String GETO_SUMMON_NAME_OVERRIDE = "JJA_GETO_SUMMON_NAME_OVERRIDE";

	public static final String MEGUMI_NUE_AUTO_MOUNT_TICKS = "JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS";

	public static final String MEGUMI_SHADOW_INV = "MEGUMI_SHADOW_INV";

	public static final String MEGUMI_SHADOW_ACTION_DONE = "MEGUMI_SHADOW_ACTION_DONE";

	public static final String CE_REGEN_REMAINDER = "JJA_CE_REGEN_REMAINDER";

	public static final String CE_UPDATE_LAST_TICK = "JJA_CE_UPDATE_LAST_TICK";

	public static final String CE_COST_ADJUSTED_TICK = "JJA_CE_COST_ADJUSTED_TICK";

	public static final String SUKUNA_SPECTATE_ACTIVE = "JJA_SUKUNA_SPECTATE_ACTIVE";

	public static final String SUKUNA_SPECTATE_ENTITY_UUID = "JJA_SUKUNA_SPECTATE_ENTITY_UUID";

	public static final String SUKUNA_SPECTATE_ORIG_GAMEMODE = "JJA_SUKUNA_SPECTATE_ORIG_GAMEMODE";

	public static final String FORCE_PRESS_M_TICKS = "JJA_FORCE_PRESS_M_TICKS";

	public static final String REVIVE_CORE_MODE = "JJA_REVIVE_CORE_MODE";

	public static final String REVIVE_CORE_ACTIVATED = "JJA_REVIVE_CORE_ACTIVATED";

	public static final String CE_POOL_LAST_CT_USED = "JJA_CE_POOL_LAST_CT_USED";

	/**
	 * PlayerReviveData keeps its remaining count and restore rank in a separate dordalin compound
	 * under its own keys, not under these REVIVE_ keys.
	 */
	public static final String REVIVE_DOWNED = "JJA_REVIVE_DOWNED";

	public static final String REVIVE_DOWNED_STARTED_TICK = "JJA_REVIVE_DOWNED_STARTED_TICK";

	public static final String REVIVE_DOWNED_UNTIL_TICK = "JJA_REVIVE_DOWNED_UNTIL_TICK";

	public static final String REVIVE_ALLOW_DEATH = "JJA_REVIVE_ALLOW_DEATH";

	public static final String REVIVE_LAST_SYNC_TICK = "JJA_REVIVE_LAST_SYNC_TICK";

	public static final String REVIVE_HOLD_TARGET = "JJA_REVIVE_HOLD_TARGET";

	public static final String REVIVE_HOLD_TICKS = "JJA_REVIVE_HOLD_TICKS";

	public static final String REVIVE_HOLD_LAST_TICK = "JJA_REVIVE_HOLD_LAST_TICK";

	public static final String REVIVE_DOWNED_REMAINING_TICKS = "JJA_REVIVE_DOWNED_REMAINING_TICKS";

	public static final String REVIVE_HARDCORE_LOST = "JJA_REVIVE_HARDCORE_LOST";

	public static final String REVIVE_FOOD_LEVEL = "JJA_REVIVE_FOOD_LEVEL";

	public static final String REVIVE_FOOD_SATURATION = "JJA_REVIVE_FOOD_SATURATION";

	public static final String REVIVE_FOOD_EXHAUSTION = "JJA_REVIVE_FOOD_EXHAUSTION";

	public static final String REVIVE_FORCE_DEATH = "JJA_REVIVE_FORCE_DEATH";

	public static final String REVIVE_FORCE_DEATH_LAST_KILL_TICK = "JJA_REVIVE_FORCE_DEATH_LAST_KILL_TICK";

	public static final String REVIVE_CURSE_POWER_SNAPSHOT = "JJA_REVIVE_CURSE_POWER_SNAPSHOT";

	public static final String REVIVE_LAST_POSE_TICK = "JJA_REVIVE_LAST_POSE_TICK";

	public static final String TEAM_CHANGER_GRANT_PENDING = "JJA_TEAM_CHANGER_GRANT_PENDING";

	public static final String SUPPRESS_COMPLETED_ADVANCEMENT_ON_RESPAWN = "JJA_SUPPRESS_COMPLETED_ADVANCEMENT_ON_RESPAWN";

	public static final String DOMAIN_CLASH_WIN_UNTIL_TICK = "JJA_DOMAIN_CLASH_WIN_UNTIL_TICK";

	public static final String CHIMERA_SHADOW_GARDEN_ACTIVE_LAST_TICK = "JJA_CHIMERA_SHADOW_GARDEN_ACTIVE_LAST_TICK";

	public static final String SKILL_DELAYED_RESET_TICKS = "JJA_SKILL_DELAYED_RESET_TICKS";

	public static final String TECHNIQUE_START_TICK = "JJA_TECHNIQUE_START_TICK";

	public static final String TECHNIQUE_START_CURSE_POWER = "JJA_TECHNIQUE_START_CURSE_POWER";

	public static final String TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK = "JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK";

	/**
	 * The strings shorten domain expansion to DE, unlike the constant names.
	 */
	public static final String DOMAIN_EXPANSION_PENDING_COST = "JJA_DE_PENDING_COST";

	public static final String DOMAIN_EXPANSION_LAST_CHARGE_TICKS = "JJA_DE_LAST_CHARGE_TICKS";

	/**
	 * Unlike most keys here this one has no JJA_ prefix; PlayerSukunaFingerData stores its
	 * consumed count as an int under it through PlayerPersistentData.
	 */
	public static final String SUKUNA_FINGERS_CONSUMED = "SUKUNA_FINGERS_CONSUMED";
}
