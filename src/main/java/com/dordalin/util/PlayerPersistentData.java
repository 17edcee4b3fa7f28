package com.dordalin.util;

import com.dordalin.capabilities.DordaLinVariables;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Handles player persistent data storage and retrieval.
 *
 * <p>All addon values live in a compound named {@code dordalin} inside the player's
 * persistent data.</p>
 *
 * <p><b>Data Keys (selection):</b></p>
 * <ul>
 *   <li>{@code cumulativeRCTHeal} (Double) - Total heal accumulated</li>
 *   <li>{@code autoRCT} (Boolean) - Auto-RCT toggle state</li>
 *   <li>{@code rctOutputToggle} (Boolean) - RCT output enabled toggle</li>
 * </ul>
 */
public final class PlayerPersistentData {
	 /**
	  * Every addon value is stored under this compound. Changing the name leaves existing saved
	  * data unreachable.
	  */
	 static final String TAG = "dordalin";

	// ===== Key Constants =====
	private static final String CUMULATIVE_RCT_HEAL_KEY = "cumulativeRCTHeal";
	private static final String AUTO_RCT_KEY = "autoRCT";
	private static final String RCT_OUTPUT_TOGGLE_KEY = "rctOutputToggle";
	private static final String BRAIN_REGENERATION_TOGGLE_KEY = "brainRegeneration";
	// Domain progression (mastery)
	private static final String DOMAIN_USED_KEY = "domainUsed";
	private static final String SIMPLE_DOMAIN_USED_KEY = "simpleDomainUsed";
	private static final String BF_LANDED_KEY = "bf_landed";
	// Curse Energy color override
	private static final String CURSE_ENERGY_COLOR_OVERRIDE_KEY = "curseEnergyColorOverride";
	private static final String CURTAIN_RADIUS_KEY = "curtainRadius";

	// Innate talents (per-player)
	private static final String INNATE_RCT_TALENT_KEY = "innateRctTalent";
	/**
	 * The stored key string differs from the constant name. Changing the string loses talents
	 * already saved under it.
	 */
	private static final String INNATE_BARRIER_TALENT_KEY = "innateDeTalent";
	private static final String INNATE_RCT_OUTPUT_TALENT_KEY = "innateRctOutputTalent";
	private static final String INNATE_PRODIGY_TALENT_KEY = "innateProdigyTalent"; // "Prodigy" talent, always granted with Higuruma

		private static final String INNATE_TALENT_LAST_CT_INIT_KEY = "innateTalentLastCtInit";
		private static final String INNATE_TALENT_LAST_CT1_KEY = "innateTalentLastCt1";
		private static final String INNATE_TALENT_LAST_CT2_KEY = "innateTalentLastCt2";

		// ===== Smooth Projection Sorcery =====
		private static final String SMOOTH_PROJECTION_SORCERY_KEY = "smoothProjectionSorcery";
		private static final String SMOOTH_PROJECTION_SORCERY_TRACE_INDEX_KEY = "smoothProjectionSorceryTraceIndex";
		private static final String SMOOTH_PROJECTION_SORCERY_COST_TICKS_KEY = "smoothProjectionSorceryCostTicks";
			// Locked cnt2 value and its lock flag.
			private static final String SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_KEY = "smoothProjectionSorceryCnt2Locked";
			private static final String SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_VALUE_KEY = "smoothProjectionSorceryCnt2LockedValue";

	/**
	 * This threshold is shared by technique-change detection and by addDouble, which drops any
	 * delta smaller than it.
	 */
	private static final double EPS = 1e-6;

	private PlayerPersistentData() {
		// Utility class - prevent instantiation
	}

	/**
	 * Checks whether the player is a Cursed Spirit.
	 *
	 * <p>Reads the host's {@code CursedSpirit} flag from the player's persistent data.</p>
	 */
	public static boolean isCursedSpirit(Player player) {
		if (player == null) return false;

	        // Check CursedSpirit flag
		try {
			// This flag lives in the player's root persistent data, outside the addon compound,
			// and is shared with the host.
			return player.getPersistentData().m_128471_("CursedSpirit");
		} catch (Throwable t) {
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
				DordaLinConstants.LOGGER.debug("isCursedSpirit: failed to read host flag", t);
			}
			return false;
		}
	}

	/**
	 * Checks whether the player has selected Choso as their character.
	 * Uses {@code PlayerCurseTechnique == 10} (authoritative host selection).
	 */
		public static boolean isPlayerChoso(Player player) {
			if (player == null)
				return false;
			try {
				JujutsucraftModVariables.PlayerVariables hostVars = player
						.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				// The comparison is an exact double match. A missing capability falls back to
				// fresh default variables, which do not match 10.
				return Double.compare(hostVars.PlayerCurseTechnique, 10.0) == 0;
			} catch (Throwable t) {
				if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
					DordaLinConstants.LOGGER.debug("isPlayerChoso: failed to read host vars", t);
				}
				return false;
			}
		}

	/**
	 * Checks whether the player has selected Yuuji Itadori as their character.
	 * Uses {@code PlayerCurseTechnique == 21} (authoritative host selection).
	 */
		public static boolean isPlayerItadori(Player player) {
			if (player == null)
				return false;
			try {
				JujutsucraftModVariables.PlayerVariables hostVars = player
						.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				// This uses the same exact match and fallback as isPlayerChoso, with 21.
				return Double.compare(hostVars.PlayerCurseTechnique, 21.0) == 0;
			} catch (Throwable t) {
				if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
					DordaLinConstants.LOGGER.debug("isPlayerItadori: failed to read host vars", t);
				}
				return false;
			}
		}

	/**
	 * Explicitly sets the Cursed Spirit flag on the player.
	 *
	 * @param player the player
	 * @param value  true to mark as a Cursed Spirit, false otherwise
	 */
	public static void setCursedSpirit(Player player, boolean value) {
		if (player == null) return;
		try {
			// This writes to the root persistent data, outside the addon compound.
			player.getPersistentData().m_128379_("CursedSpirit", value);
		} catch (Throwable t) {
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
				DordaLinConstants.LOGGER.debug("setCursedSpirit: failed to write host flag", t);
			}
		}
	}

		// ===== Smooth Projection Sorcery API =====

		public static boolean isSmoothProjectionSorceryEnabled(Player player) {
			return getBoolean(player, SMOOTH_PROJECTION_SORCERY_KEY);
		}

		public static void setSmoothProjectionSorceryEnabled(Player player, boolean value) {
			setBoolean(player, SMOOTH_PROJECTION_SORCERY_KEY, value);
		}

		public static boolean toggleSmoothProjectionSorceryEnabled(Player player) {
			// The new state is derived from the current read and returned to the caller.
			boolean next = !isSmoothProjectionSorceryEnabled(player);
			setSmoothProjectionSorceryEnabled(player, next);
			return next;
		}

		/**
		 * Trace counter for Smooth Projection Sorcery (defaults to 0).
		 */
		public static double getSmoothProjectionSorceryTraceIndex(Player player) {
			return getDouble(player, SMOOTH_PROJECTION_SORCERY_TRACE_INDEX_KEY, 0.0);
		}

		public static void setSmoothProjectionSorceryTraceIndex(Player player, double value) {
			setDouble(player, SMOOTH_PROJECTION_SORCERY_TRACE_INDEX_KEY, value);
		}

		public static void incrementSmoothProjectionSorceryTraceIndex(Player player, double delta) {
			// A missing index reads as 0.0, so the first increment stores delta itself. The read
			// and the write are separate steps.
			setSmoothProjectionSorceryTraceIndex(player, getSmoothProjectionSorceryTraceIndex(player) + delta);
		}

		/**
		 * Tick counter used for the Smooth Projection Sorcery cost.
		 */
		public static int getSmoothProjectionSorceryCostTicks(Player player) {
			return getInt(player, SMOOTH_PROJECTION_SORCERY_COST_TICKS_KEY);
		}

		public static void setSmoothProjectionSorceryCostTicks(Player player, int value) {
			setInt(player, SMOOTH_PROJECTION_SORCERY_COST_TICKS_KEY, value);
		}

			public static boolean isSmoothProjectionSorceryCnt2Locked(Player player) {
				return getBoolean(player, SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_KEY);
			}

			public static double getSmoothProjectionSorceryCnt2LockedValue(Player player) {
				return getDouble(player, SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_VALUE_KEY, 0.0);
			}

			/**
			 * The flag and the value are written separately. Readers should check
			 * isSmoothProjectionSorceryCnt2Locked first, since the value reads 0.0 whenever it is
			 * absent.
			 */
			public static void lockSmoothProjectionSorceryCnt2(Player player, double cnt2Value) {
				if (player == null)
					return;
				setBoolean(player, SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_KEY, true);
				setDouble(player, SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_VALUE_KEY, cnt2Value);
			}

			public static void clearSmoothProjectionSorceryCnt2Lock(Player player) {
				if (player == null)
					return;
				try {
					// Removing both keys makes the player read as unlocked with a 0.0 value.
					// Failures are dropped without logging.
					CompoundTag tag = getOrCreateAddonTag(player);
					tag.m_128473_(SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_KEY);
					tag.m_128473_(SMOOTH_PROJECTION_SORCERY_CNT2_LOCKED_VALUE_KEY);
					player.getPersistentData().m_128365_(TAG, tag);
				} catch (RuntimeException ignored) {
				}
			}

	// ===== CE/BF stats (delegated to PlayerTalentData) =====

	public static int getCePool(Player player) {
		// CE and BF stats are stored by PlayerTalentData. These methods only forward to it.
		return PlayerTalentData.getCePool(player);
	}

	public static void setCePool(Player player, int value) {
		PlayerTalentData.setCePool(player, value);
	}

	public static double getCeEfficiency(Player player) {
		return PlayerTalentData.getCeEfficiency(player);
	}

	public static void setCeEfficiency(Player player, double value) {
		PlayerTalentData.setCeEfficiency(player, value);
	}

	public static int getBfRate(Player player) {
		return PlayerTalentData.getBfRate(player);
	}

	public static void setBfRate(Player player, int value) {
		PlayerTalentData.setBfRate(player, value);
	}

	/**
	 * Whether the player has the "Rough" CE trait.
	 */
	public static boolean hasCeTraitRough(Player player) {
		return PlayerTalentData.hasCeTraitRough(player);
	}

	/**
	 * Whether the player has the "Electric" CE trait.
	 */
	public static boolean hasCeTraitElectric(Player player) {
		return PlayerTalentData.hasCeTraitElectric(player);
	}

	/**
	 * Clears Addon-side cached talents/stat keys.
	 */
	public static void clearTalentStats(Player player) {
		PlayerTalentData.clearTalentStats(player);
	}

	/**
	 * Rolls (or re-rolls) Addon-side talent stats when the effective technique changes.
	 */
	public static void rollTalentStatsIfTechniqueChanged(ServerPlayer player, double currentCt1, double currentCt2,
			RandomSource random) {
		PlayerTalentData.rollTalentStatsIfTechniqueChanged(player, currentCt1, currentCt2, random);
	}

	/**
	 * Re-roll CE traits on character selection.
	 */
	public static void rollCeTraitsOnCharacterSelected(ServerPlayer player, RandomSource random) {
		PlayerTalentData.rollCeTraitsOnCharacterSelected(player, random);
	}

	// ===== Core Helpers =====

	/**
	 * Gets or creates the root addon tag compound inside the player's persistent data.
	 */
	static CompoundTag getOrCreateAddonTag(Player player) {
		// The player must be non-null. Callers catch RuntimeException, so a null player surfaces
		// as their default value rather than a crash.
		CompoundTag root = player.getPersistentData();

		// Only create if it doesn't exist
		if (!root.m_128441_(TAG)) {
			root.m_128365_(TAG, new CompoundTag());
		}

		// Return the existing tag (not a copy)
		return root.m_128469_(TAG);
	}

	// ===== RCT / Domain / Toggles =====

	/**
	 * Gets the cumulative RCT heal amount for this player.
	 *
	 * @param player the player to query
	 * @return cumulative heal amount, or 0.0 if not set
	 */
	public static double getCumulativeRCTHeal(Player player) {
		return getDouble(player, CUMULATIVE_RCT_HEAL_KEY);
	}

	// ===== Options =====
	public static boolean getBrainRegenerationEnabled(Player player) {
		// A null player and read failures give true, because brain regeneration defaults to on.
		if (player == null) return true;
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// Default ON: if key missing (tag type 1 = byte), regeneration is enabled.
			if (!tag.m_128425_(BRAIN_REGENERATION_TOGGLE_KEY, 1)) return true;
			return tag.m_128471_(BRAIN_REGENERATION_TOGGLE_KEY);
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	public static void setBrainRegenerationEnabled(Player player, boolean value) {
		setBoolean(player, BRAIN_REGENERATION_TOGGLE_KEY, value);
	}

	/**
	 * Sets the cumulative RCT heal amount and syncs to capability.
	 *
	 * @param player the player to update
	 * @param value  new cumulative heal amount
	 */
	public static void syncAndSetCumulativeRCTHeal(Player player, double value) {
		// The capability is set to the value even if the NBT write failed, because setDouble logs
		// and swallows its own errors.
		setDouble(player, CUMULATIVE_RCT_HEAL_KEY, value);
		syncCapabilityToClient(player, value);
	}

	public static void addCumulativeRCTHeal(Player player, double delta) {
		// Unlike syncAndSetCumulativeRCTHeal, this updates NBT only. The capability and client
		// keep the old value until the next sync.
		addDouble(player, CUMULATIVE_RCT_HEAL_KEY, delta);
	}

	/**
	 * Gets the Curse Energy color override.
	 *
	 * @param player the player to query
	 * @return color value, or -1 if no override is set
	 */
	public static int getCurseEnergyColorOverride(Player player) {
		// There is no null check. A null player throws inside the try and yields -1.
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// -1 means "no override" (tag type 3 = int)
			if (!tag.m_128425_(CURSE_ENERGY_COLOR_OVERRIDE_KEY, 3)) return -1;
			return tag.m_128451_(CURSE_ENERGY_COLOR_OVERRIDE_KEY);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getCurseEnergyColorOverride: failed to read NBT", e);
			return -1;
		}
	}

	/**
	 * Sets the Curse Energy color override.
	 *
	 * @param player the player to update
	 * @param value  color value
	 */
	public static void setCurseEnergyColorOverride(Player player, int value) {
		setInt(player, CURSE_ENERGY_COLOR_OVERRIDE_KEY, value);
	}

	public static boolean hasInnateRctTalent(Player player) {
		// The order is Cursed Spirit first, then the equipped-technique gate, then the stored
		// flag, which defaults to on. A null player ends up true, because both lookups throw and
		// each falls back to enabled.
		if (isCursedSpirit(player)) return false;

		// Authoritative gate: if no technique is "equipped", disable talent.
		try {
			JujutsucraftModVariables.PlayerVariables hostVars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			// A technique value of -1 means none is equipped. The second technique is checked only
			// while SecondTechnique is set.
			if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0
					|| (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
				return false;
			}
		} catch (Throwable ignored) {
			// If capability access fails, fall back to permissive behavior.
		}

		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// Default ON: if key missing, talent is enabled.
			if (!tag.m_128425_(INNATE_RCT_TALENT_KEY, 1))
				return true;
			return tag.m_128471_(INNATE_RCT_TALENT_KEY);
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	/**
	 * Unlike the RCT and RCT-output talents, the barrier talent is not denied to Cursed Spirits.
	 */
	public static boolean hasInnateBarrierTalent(Player player) {
		// Authoritative gate: if no technique is "equipped", disable talent.
		try {
			JujutsucraftModVariables.PlayerVariables hostVars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0
					|| (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
				return false;
			}
		} catch (Throwable ignored) {
			// If capability access fails, fall back to permissive behavior.
		}

		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// Default ON: if key missing, talent is enabled.
			if (!tag.m_128425_(INNATE_BARRIER_TALENT_KEY, 1))
				return true;
			return tag.m_128471_(INNATE_BARRIER_TALENT_KEY);
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	public static boolean hasInnateRctOutputTalent(Player player) {
		if (isCursedSpirit(player)) return false;

		// Authoritative gate: if no technique is "equipped", disable talent.
		try {
			JujutsucraftModVariables.PlayerVariables hostVars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			if (Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0
					|| (hostVars.SecondTechnique && Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0)) {
				return false;
			}
		} catch (Throwable ignored) {
			// If capability access fails, fall back to permissive behavior.
		}

		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// Default ON: if key missing, talent is enabled.
			if (!tag.m_128425_(INNATE_RCT_OUTPUT_TALENT_KEY, 1))
				return true;
			return tag.m_128471_(INNATE_RCT_OUTPUT_TALENT_KEY);
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	public static void setInnateRctTalent(Player player, boolean value) {
		setBoolean(player, INNATE_RCT_TALENT_KEY, value);
	}

	public static void setInnateBarrierTalent(Player player, boolean value) {
		setBoolean(player, INNATE_BARRIER_TALENT_KEY, value);
	}

	public static void setInnateRctOutputTalent(Player player, boolean value) {
		setBoolean(player, INNATE_RCT_OUTPUT_TALENT_KEY, value);
	}

	/**
	 * "Prodigy" talent. Defaults to OFF; always false for Cursed Spirits.
	 */
	public static boolean hasInnateProdigyTalent(Player player) {
		// Prodigy defaults to off because getBoolean gives false on any read failure.
		if (isCursedSpirit(player)) return false;
		return getBoolean(player, INNATE_PRODIGY_TALENT_KEY);
	}

	public static void setInnateProdigyTalent(Player player, boolean value) {
		setBoolean(player, INNATE_PRODIGY_TALENT_KEY, value);
	}

	// Sukuna Finger Consumption

	public static int getSukunaFingerCeMaxBonus(Player player) {
		return PlayerSukunaFingerData.getSukunaFingerCeMaxBonus(player);
	}

	public static void addSukunaFingerCeMaxBonus(Player player, int delta) {
		PlayerSukunaFingerData.addSukunaFingerCeMaxBonus(player, delta);
	}

	public static int getFingersConsumed(Player player) {
		return PlayerSukunaFingerData.getFingersConsumed(player);
	}

	public static void addFingersConsumed(Player player, int delta) {
		PlayerSukunaFingerData.addFingersConsumed(player, delta);
	}

	// ===== Death Paintings =====

	public static int getDeathPaintingsCeMaxBonus(Player player) {
		return PlayerDeathPaintingData.getDeathPaintingsCeMaxBonus(player);
	}

	public static void addDeathPaintingsCeMaxBonus(Player player, int delta) {
		PlayerDeathPaintingData.addDeathPaintingsCeMaxBonus(player, delta);
	}

	public static int getDeathPaintingsConsumed(Player player) {
		return PlayerDeathPaintingData.getDeathPaintingsConsumed(player);
	}

	public static void addDeathPaintingsConsumed(Player player, int delta) {
		PlayerDeathPaintingData.addDeathPaintingsConsumed(player, delta);
	}

	// ===== Low-Level Accessors with Defaults =====

	static int getInt(Player player, String key, int defaultValue) {
		if (player == null)
			return defaultValue;
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// 3 = int tag type
			if (!tag.m_128425_(key, 3))
				return defaultValue;
			return tag.m_128451_(key);
		} catch (RuntimeException ignored) {
			return defaultValue;
		}
	}

	static double getDouble(Player player, String key, double defaultValue) {
		if (player == null)
			return defaultValue;
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// 6 = double tag type
			if (!tag.m_128425_(key, 6))
				return defaultValue;
			return tag.m_128459_(key);
		} catch (RuntimeException ignored) {
			return defaultValue;
		}
	}

	/**
	 * Enables the requested innate talents and the Prodigy talent for Higuruma,
	 * and records the current techniques as already rolled.
	 */
	public static void ensureInnateTalentsForHiguruma(ServerPlayer player, boolean enableRct, boolean enableBarrier,
			boolean enableRctOutput, double currentCt1, double currentCt2) {
		if (player == null)
			return;
		try {
			if (enableRct)
				setInnateRctTalent(player, true);
			if (enableBarrier)
				setInnateBarrierTalent(player, true);
			if (enableRctOutput)
				setInnateRctOutputTalent(player, true);
			// Higuruma always has the Prodigy talent once obtained.
			setInnateProdigyTalent(player, true);

			// Recording the current techniques as already rolled makes the next
			// rollInnateTalentsIfTechniqueChanged call with the same techniques return early.
			// Without this, the talents enabled here would be overwritten by random rolls.
			setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
			setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
			setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Rolls (or re-rolls) innate talents whenever the effective technique changes.
	 * Each requested talent (RCT, barrier, RCT output) gets a 50% chance, plus a fixed 5% Prodigy chance.
	 *
	 * Trigger: first call initializes, subsequent calls only roll if a CT changed.
	 */
	public static void rollInnateTalentsIfTechniqueChanged(ServerPlayer player, double currentCt1, double currentCt2,
			RandomSource random, boolean rollRctTalent, boolean rollBarrierTalent, boolean rollRctOutputTalent) {
		if (player == null || random == null)
			return;
		// When no talent is requested, the method returns before touching the markers, so a later
		// call that does request talents still sees the technique change and rolls.
		if (!rollRctTalent && !rollBarrierTalent && !rollRctOutputTalent) {
			return;
		}
		boolean initialized;
		initialized = getBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY);
		if (initialized) {
			double last1 = getDouble(player, INNATE_TALENT_LAST_CT1_KEY);
			double last2 = getDouble(player, INNATE_TALENT_LAST_CT2_KEY);
			// Both techniques must match within EPS for the roll to be skipped. For example, a
			// stored 10.0 and a current 10.0000004 count as unchanged, while 10.0 against 11.0
			// triggers a full re-roll.
			if (Math.abs(currentCt1 - last1) < EPS && Math.abs(currentCt2 - last2) < EPS) {
				return;
			}
		}

		// Update markers before rolling.
		setBoolean(player, INNATE_TALENT_LAST_CT_INIT_KEY, true);
		setDouble(player, INNATE_TALENT_LAST_CT1_KEY, currentCt1);
		setDouble(player, INNATE_TALENT_LAST_CT2_KEY, currentCt2);

		if (rollRctTalent) {
			// Each requested talent is a fair coin flip. Talents that are not requested keep their
			// previously stored value.
			setInnateRctTalent(player, random.m_188499_());
		}
		if (rollBarrierTalent) {
			setInnateBarrierTalent(player, random.m_188499_());
		}
		if (rollRctOutputTalent) {
			setInnateRctOutputTalent(player, random.m_188499_());
		}
		// Fixed 5% Prodigy chance
		boolean isProdigy = random.m_188500_() < 0.05;
		// Prodigy is re-rolled on every roll that happens, whatever the three flags say. This
		// overwrites a Prodigy set earlier by ensureInnateTalentsForHiguruma.
		setInnateProdigyTalent(player, isProdigy);
	}

	// ===== Domain Progression (Mastery: Open Barrier Type Domain) =====

	public static int getDomainUsed(Player player) {
		try {
			// There is no type check and no null check. Failures give 0.
			return getOrCreateAddonTag(player).m_128451_(DOMAIN_USED_KEY);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getDomainUsed: failed to read NBT", e);
			return 0;
		}
	}

	public static double getCurtainRadius(Player player) {
		// The radius defaults to 44 when the key is missing or holds another type.
		return getDouble(player, CURTAIN_RADIUS_KEY, 44D);
	}

	public static void setCurtainRadius(Player player, double value) {
		setDouble(player, CURTAIN_RADIUS_KEY, value);
	}

	public static int getSimpleDomainUsed(Player player) {
		try {
			return getOrCreateAddonTag(player).m_128451_(SIMPLE_DOMAIN_USED_KEY);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getSimpleDomainUsed: failed to read NBT", e);
			return 0;
		}
	}

	public static int getBfLanded(Player player) {
		return getInt(player, BF_LANDED_KEY);
	}

	public static void setSimpleDomainUsed(Player player, int value) {
		setInt(player, SIMPLE_DOMAIN_USED_KEY, value);
	}

	public static void addSimpleDomainUsed(Player player, int delta) {
		addInt(player, SIMPLE_DOMAIN_USED_KEY, delta);
	}

	public static void setBfLanded(Player player, int value) {
		setInt(player, BF_LANDED_KEY, value);
	}

	public static void addBfLanded(Player player, int delta) {
		addInt(player, BF_LANDED_KEY, delta);
	}

	/**
	 * Sets the domain-used counter and syncs it to both NBT and the capability.
	 * Also attempts to grant the "mastery_open_barrier_type_domain" advancement if it is now reached.
	 */
	public static void syncAndSetDomainUsed(Player player, int value) {
		// The NBT write and capability sync happen for every side. Advancements are awarded only
		// for a server player with a running server.
		setInt(player, DOMAIN_USED_KEY, value);
		syncDomainUsedToCapability(player, value);

		// Award mastery advancement (server side only)
		try {
			if (!(player instanceof ServerPlayer sp))
				return;
			if (sp.m_20194_() == null)
				return;

			Advancement adv = sp.m_20194_().m_129889_()
					.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain"));
			if (adv == null)
				return;

			AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
			// Once the open-barrier mastery is complete, this return also skips the selective
			// sure-hit check below. After that point, that advancement can only come through a
			// direct call to tryAwardSelectiveSureHitAdvancement.
			if (progress.m_8193_())
				return;

			int threshold = getOpenBarrierMasteryThreshold(sp);
			if (value >= threshold) {
				// Awarding every remaining criterion completes the advancement in one pass,
				// whatever criteria it defines.
				for (String criteria : progress.m_8219_()) {
					sp.m_8960_().m_135988_(adv, criteria);
				}
			}

			// also check/grant the selective surehit advancement when domainUsed reaches threshold
			tryAwardSelectiveSureHitAdvancement(sp, value);
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.debug("syncAndSetDomainUsed: awarding advancement failed", t);
		}
	}

	/**
	 * Adds to the domain-used counter and attempts to grant the
	 * "mastery_open_barrier_type_domain" advancement if reached.
	 */
	public static void addDomainUsed(Player player, int delta) {
		addInt(player, DOMAIN_USED_KEY, delta);
		// Re-reading after the add makes the capability and the threshold check use the stored
		// result rather than a locally computed sum.
		int newValue = getDomainUsed(player);
		syncDomainUsedToCapability(player, newValue);

		// Award mastery advancement (server side only)
		try {
			if (!(player instanceof ServerPlayer sp))
				return;
			if (sp.m_20194_() == null)
				return;

			Advancement adv = sp.m_20194_().m_129889_()
					.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_open_barrier_type_domain"));
			if (adv == null)
				return;

			AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
			// The same early exit as in syncAndSetDomainUsed applies here: a completed mastery
			// advancement, or a missing one, skips the selective sure-hit check.
			if (progress.m_8193_())
				return;

			int threshold = getOpenBarrierMasteryThreshold(sp);
			if (newValue >= threshold) {
				for (String criteria : progress.m_8219_()) {
					sp.m_8960_().m_135988_(adv, criteria);
				}
			}

			// also check/grant the selective surehit advancement when domainUsed reaches threshold
			tryAwardSelectiveSureHitAdvancement(sp, newValue);
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.debug("addDomainUsed: awarding advancement failed", t);
		}
	}

	public static void tryAwardSelectiveSureHitAdvancement(ServerPlayer sp, int domainUsed) {
		if (sp == null) return;
		if (sp.m_20194_() == null) return;
		try {
			int sureHitThreshold = getSelectiveSureHitThreshold(sp);
			if (domainUsed < sureHitThreshold) return;
			boolean requireHostAdv = false;
			try {
				// The host "observation_of_the_soul" advancement is required only when this config
				// is on. If the config cannot be read, it is not required.
				requireHostAdv = DordaLinConfigs.REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT.get();
			} catch (Throwable ignored) {
				// if the config can't be read, default to not requiring the host advancement
			}

			// Lookup our advancement
			Advancement ourAdv = sp.m_20194_().m_129889_()
					.m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit"));
			if (ourAdv == null) return;
			AdvancementProgress ourProgress = sp.m_8960_().m_135996_(ourAdv);
			if (ourProgress.m_8193_()) return;
			if (requireHostAdv) {
				Advancement hostAdv = sp.m_20194_().m_129889_()
						.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "observation_of_the_soul"));
				if (hostAdv == null) return;
				AdvancementProgress hostProgress = sp.m_8960_().m_135996_(hostAdv);
				if (!hostProgress.m_8193_()) return;
			}

			// Award the de_selective_surehit advancement
			for (String criteria : ourProgress.m_8219_()) {
				sp.m_8960_().m_135988_(ourAdv, criteria);
			}
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.debug("tryAwardSelectiveSureHitAdvancement: awarding de_selective_surehit failed", t);
		}
	}

	private static int getOpenBarrierMasteryThreshold(ServerPlayer player) {
		try {
			// The lower threshold depends only on the Prodigy flag. A non-Higuruma player who
			// rolled Prodigy at 5% also needs 10 uses instead of 100.
			boolean isHiguruma = hasInnateProdigyTalent(player);
			return isHiguruma ? 10 : 100;
		} catch (Throwable ignored) {
			return 100;
		}
	}

	/**
	 * Selective range sure-hit threshold (for de_selective_surehit).
	 * Prodigy/Higuruma: 5. Others: 20.
	 */
	private static int getSelectiveSureHitThreshold(ServerPlayer player) {
		try {
			// The same Prodigy flag applies here: 5 uses with it, 20 without. Both this threshold
			// and the host-advancement requirement must be met.
			boolean isHiguruma = hasInnateProdigyTalent(player);
			return isHiguruma ? 5 : 20;
		} catch (Throwable ignored) {
			return 20;
		}
	}

	/**
	 * Writes the cumulative heal value to the capability and syncs it to the client.
	 */
	public static void syncCapabilityToClient(Player player, double value) {
		try {
			player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> {
						DordaLinVariables.PlayerVariables cap = (DordaLinVariables.PlayerVariables) capability;
						cap.cumulativeRCTHeal = value;
						try {
							cap.syncPlayerVariables(player);
						} catch (RuntimeException e) {
							DordaLinConstants.LOGGER.debug("syncCapabilityToClient: syncPlayerVariables failed", e);
						}
					});
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("syncCapabilityToClient: capability access failed", e);
		}
	}

	private static void syncDomainUsedToCapability(Player player, int value) {
		try {
			player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> {
						DordaLinVariables.PlayerVariables cap = (DordaLinVariables.PlayerVariables) capability;
						cap.domainUsed = value;
						try {
							cap.syncPlayerVariables(player);
						} catch (RuntimeException e) {
							DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: syncPlayerVariables failed", e);
						}
					});
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("syncDomainUsedToCapability: capability access failed", e);
		}
	}

	// ===== Typed Convenience Methods =====

	/**
	 * Gets the auto-RCT toggle state.
	 *
	 * @param player the player to query
	 * @return true if auto-RCT is enabled, false otherwise
	 */
	public static boolean getAutoRCT(Player player) {
		try {
			return getOrCreateAddonTag(player).m_128471_(AUTO_RCT_KEY);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getAutoRCT: failed to read NBT", e);
			return false;
		}
	}

	/**
	 * Sets the auto-RCT toggle state and syncs to capability.
	 *
	 * @param player the player to update
	 * @param value  true to enable auto-RCT, false to disable
	 */
	public static void setAutoRCT(Player player, boolean value) {
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128379_(AUTO_RCT_KEY, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setAutoRCT: failed to write NBT", e);
			// Returning here leaves the capability untouched when the NBT write fails, so the two
			// do not diverge.
			return;
		}
		try {
			player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> {
						DordaLinVariables.PlayerVariables cap = (DordaLinVariables.PlayerVariables) capability;
						cap.autoRCT = value;
						try {
							cap.syncPlayerVariables(player);
						} catch (RuntimeException syncEx) {
							DordaLinConstants.LOGGER.debug("setAutoRCT: sync failed", syncEx);
						}
					});
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("setAutoRCT: capability access failed", e);
		}
	}

	/**
	 * Gets the RCT output toggle state.
	 *
	 * @param player the player to query
	 * @return true if RCT output is enabled, false if toggled off
	 */
	public static boolean getRctOutputToggle(Player player) {
		// A null player or a read failure gives false.
		return getBoolean(player, RCT_OUTPUT_TOGGLE_KEY);
	}

	/**
	 * Sets the RCT output toggle state and syncs to capability.
	 *
	 * @param player the player to update
	 * @param value  true to enable RCT output, false to disable
	 */
	public static void setRctOutputToggle(Player player, boolean value) {
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128379_(RCT_OUTPUT_TOGGLE_KEY, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setRctOutputToggle: failed to write NBT", e);
			// As in setAutoRCT, the capability is updated only after the NBT write has succeeded.
			return;
		}
		try {
			player.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> {
						DordaLinVariables.PlayerVariables cap = (DordaLinVariables.PlayerVariables) capability;
						cap.rctOutputToggle = value;
						try {
							cap.syncPlayerVariables(player);
						} catch (RuntimeException syncEx) {
							DordaLinConstants.LOGGER.debug("setRctOutputToggle: sync failed", syncEx);
						}
					});
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("setRctOutputToggle: capability access failed", e);
		}
	}

	// ===== Generic Getters/Setters =====

	public static boolean getBoolean(Player player, String key) {
		try {
			return getOrCreateAddonTag(player).m_128471_(key);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getBoolean: failed to read NBT", e);
			return false;
		}
	}

	public static void setBoolean(Player player, String key, boolean value) {
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128379_(key, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setBoolean: failed to write NBT", e);
		}
	}

	/**
	 * This is the unchecked overload. The three-argument getDouble verifies the double tag type
	 * and uses its own default.
	 */
	public static double getDouble(Player player, String key) {
		try {
			return getOrCreateAddonTag(player).m_128459_(key);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getDouble: failed to read NBT", e);
			return 0.0D;
		}
	}

	public static void setDouble(Player player, String key, double value) {
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128347_(key, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setDouble: failed to write NBT", e);
		}
	}

	/**
	 * This is the unchecked overload. The three-argument getInt verifies the int tag type first.
	 */
	public static int getInt(Player player, String key) {
		try {
			return getOrCreateAddonTag(player).m_128451_(key);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("getInt: failed to read NBT", e);
			return 0;
		}
	}

	public static void setInt(Player player, String key, int value) {
		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128405_(key, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setInt: failed to write NBT", e);
		}
	}

	public static void setString(Player player, String key, String value) {
		try {
			// A null value is stored as an empty string rather than removing the key.
			if (value == null) value = "";
			CompoundTag tag = getOrCreateAddonTag(player);
			tag.m_128359_(key, value);
			player.getPersistentData().m_128365_(TAG, tag);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.warn("setString: failed to write NBT", e);
		}
	}

	/**
	 * Adds {@code delta} to an integer value.
	 *
	 * <p><b>Thread safety note:</b> This is a non-atomic read-modify-write operation;
	 * concurrent callers may read the same value, both add their delta, and one delta may be lost.</p>
	 */
	public static void addInt(Player player, String key, int delta) {
		// A zero delta skips the write, so the key is not created. Addition uses int arithmetic,
		// so Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE.
		if (delta == 0)
			return;
		setInt(player, key, getInt(player, key) + delta);
	}

	/**
	 * Adds {@code delta} to a double value; deltas smaller than {@code EPS} are ignored.
	 *
	 * <p><b>Thread safety note:</b> See {@link #addInt} for details on thread safety
	 * considerations.</p>
	 */
	public static void addDouble(Player player, String key, double delta) {
		// A delta such as 1e-7 is dropped entirely, so many tiny deltas never accumulate. Negative
		// deltas at or above EPS are applied.
		if (Math.abs(delta) < EPS)
			return;
		setDouble(player, key, getDouble(player, key) + delta);
	}

	// ===== Addon Tag Accessors =====
	// All addon-specific keys are stored in a root compound inside the player's persistent data.

	/**
	 * Applies the addon tag data to the capability.
	 */
	public static void applyAddonTagToCapability(Player player, DordaLinVariables.PlayerVariables cap) {
		if (player == null || cap == null)
			return;

		try {
			CompoundTag tag = getOrCreateAddonTag(player);
			// These reads use no type check, and only these four fields are mirrored into the
			// capability.
			cap.cumulativeRCTHeal = tag.m_128459_(CUMULATIVE_RCT_HEAL_KEY);
			cap.autoRCT = tag.m_128471_(AUTO_RCT_KEY);
			cap.rctOutputToggle = tag.m_128471_(RCT_OUTPUT_TOGGLE_KEY);
			cap.domainUsed = tag.m_128451_(DOMAIN_USED_KEY);
		} catch (RuntimeException e) {
			DordaLinConstants.LOGGER.debug("applyAddonTagToCapability: failed to read NBT", e);
		}
	}

	/**
	 * Copies addon data from one player to another.
	 *
	 * <p>This performs a deep copy of the underlying {@link CompoundTag}.</p>
	 *
	 * <p><b>Null Safety:</b> If the source player has no addon tag, the target player's
	 * tag is NOT created here. The {@link #getOrCreateAddonTag(Player)} method will
	 * create the tag lazily on first access.</p>
	 */
	public static void copyAddonTag(Player from, Player to) {
		// This replaces the target's whole addon compound. If the source has none, the target's
		// existing addon data is left as it was.
		try {
			CompoundTag rootFrom = from.getPersistentData();

			// Do NOT create addon tag if source doesn't have one
			if (!rootFrom.m_128441_(TAG))
				return;

			// A deep copy keeps the two players from sharing one mutable compound.
			CompoundTag addon = rootFrom.m_128469_(TAG).m_6426_();
			to.getPersistentData().m_128365_(TAG, addon);

			// Sync persistent -> capability (client display)
			double copiedHeal = addon.m_128459_(CUMULATIVE_RCT_HEAL_KEY);
			// Heal and domain use are each synced to the client. The in-place apply below then
			// sets all four capability fields without syncing again.
			syncCapabilityToClient(to, copiedHeal);

			// Sync domain progression -> capability (client display)
			int copiedDomainUsed = addon.m_128451_(DOMAIN_USED_KEY);
			syncDomainUsedToCapability(to, copiedDomainUsed);

			// Update capability instance in-place.
			to.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> applyAddonTagToCapability(to, (DordaLinVariables.PlayerVariables) capability));
		} catch (Exception e) {
			DordaLinConstants.LOGGER.debug("copyAddonTag failed", e);
		}
	}

	public static int getReviveRemaining(Player player, int defaultValue) {
		return PlayerReviveData.getReviveRemaining(player, defaultValue);
	}

	/**
	 * Sets the persisted {@code ReviveRemaining} counter directly.
	 */
	public static void setReviveRemaining(Player player, int value) {
		PlayerReviveData.setReviveRemaining(player, value);
	}

	public static int getReviveRestoreRank(Player player) {
		return PlayerReviveData.getReviveRestoreRank(player);
	}

	/**
	 * Stores which restore rank was used.
	 */
	public static void setReviveRestoreRank(Player player, int rank) {
		PlayerReviveData.setReviveRestoreRank(player, rank);
	}
}
