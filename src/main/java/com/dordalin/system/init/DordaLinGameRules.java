/*
 * Declares the mod's game rule keys as static fields and fills them in register(), which has to
 * run before any code reads a key. Each rule is registered by name with a category and a boolean
 * or integer default. Several defaults come from config values read inside try blocks that fall
 * back to a hard-coded value when the read throws. Each rule after the day and night speeds is
 * first registered in its intended category and, if that call throws, registered again under MOBS
 * with the same name and default.
 */
package com.dordalin.system.init;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.minecraft.world.level.GameRules;

/**
 * 이 모드의 game rule 키를 보관하고 등록하는 클래스
 * @see net.minecraft.world.level.GameRules
 */
public final class DordaLinGameRules {
    private DordaLinGameRules() {}
    /**
     * Keys are static and mutable; those assigned in register() stay null until it runs, so
     * reading a rule value through them earlier would use a null key.
     */
    public static GameRules.Key<GameRules.BooleanValue> dordaLinSimpleDomainItemOnly;
    public static GameRules.Key<GameRules.BooleanValue> dordaLinFBEItemOnly;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_RCT_AUTO;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_RCT_OUTPUT;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_BRAIN_DESTRUCTION;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_LEVEL_CURSE_POWER_SCALING;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_TPA;
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_REVIVE;

    public static GameRules.Key<GameRules.BooleanValue> RANDOMIZE_PROFESSION_ON_FORCE_RANDOM;
    public static GameRules.Key<GameRules.BooleanValue> RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT;
    public static GameRules.Key<GameRules.BooleanValue> USE_WEAKEST_PLAYER_FOR_MOB_SCALING;
    public static GameRules.Key<GameRules.BooleanValue> SHOW_FAME_MESSAGE_ON_UNAWARE_KILL;

    public static GameRules.Key<GameRules.BooleanValue> DA_INFINITY_PIERCE_REQUIRES_EMPTY_MAIN_HAND;

    public static GameRules.Key<GameRules.IntegerValue> DAY_SPEED;
    public static GameRules.Key<GameRules.IntegerValue> NIGHT_SPEED;

    public static GameRules.Key<GameRules.IntegerValue> SIX_EYES_DROP_CHANCE;
    public static GameRules.Key<GameRules.IntegerValue> SUKUNA_FINGER_DROP_CHANCE;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_INSECT_DROP_SUKUNA_FINGER;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_DEATH_PAINTING_DROP;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_MIGUEL_DROP_BLACK_ROPE;
    public static GameRules.Key<GameRules.IntegerValue> DOMAIN_UNSTABLE_DURATION_TICKS;

    public static GameRules.Key<GameRules.BooleanValue> INNATE_BARRIER_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_RCT_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_RCT_OUTPUT_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_BF_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_CE_POOL_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_CE_EFFICIENCY_TALENT;

    /**
     * Registers all game rules.
     * Note: Some game rules have fallback registration.
     * The matching category is attempted first, with the MOBS category as fallback.
     */
    @SuppressWarnings("null")
    public static void register() {
        // Integer rules with default 1, registered straight into UPDATES with no fallback, so a
        // failure here escapes register() before any other rule is set.
        DAY_SPEED = GameRules.m_46189_("dordaLinDaySpeed", GameRules.Category.UPDATES, GameRules.IntegerValue.m_46312_(1));
        NIGHT_SPEED = GameRules.m_46189_("dordaLinNightSpeed", GameRules.Category.UPDATES, GameRules.IntegerValue.m_46312_(1));

        // Primary: DROPS category; fallback: MOBS category if registration fails
        try {
            // The catch takes any Throwable, Errors included, and retries the same name and
            // default under MOBS; the retry is not guarded, so if it also throws, the exception
            // leaves register() and every later key stays null.
            SIX_EYES_DROP_CHANCE = GameRules.m_46189_("dordaLinSixEyesDropChance", GameRules.Category.DROPS,  GameRules.IntegerValue.m_46312_(0));
        } catch (Throwable t) {
            SIX_EYES_DROP_CHANCE = GameRules.m_46189_("dordaLinSixEyesDropChance", GameRules.Category.MOBS,  GameRules.IntegerValue.m_46312_(0));
        }
        try {
            // Same DROPS-then-MOBS pattern as the rule above, here with a default of 100 rather
            // than 0.
            SUKUNA_FINGER_DROP_CHANCE = GameRules.m_46189_("dordaLinSukunaFingerDropChance", GameRules.Category.DROPS, GameRules.IntegerValue.m_46312_(100));
        } catch (Throwable t) {
            SUKUNA_FINGER_DROP_CHANCE = GameRules.m_46189_("dordaLinSukunaFingerDropChance", GameRules.Category.MOBS, GameRules.IntegerValue.m_46312_(100));
        }

        // Starts false and is replaced only when the config read succeeds and yields a Boolean;
        // any other value or a thrown exception keeps false.
        boolean defaultRandomizeColor = false;
        try {
            Object cfg = JujutsucraftConfig.forceRandomCursedTechnique.get();
            if (cfg instanceof Boolean) defaultRandomizeColor = (Boolean)cfg;
        } catch (Throwable ignored) {
        }
        // Primary: PLAYER category; fallback: MOBS category if registration fails
        try {
            RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT = GameRules.m_46189_(
                "dordaLinRandomizeCEColor", GameRules.Category.PLAYER,
                GameRules.BooleanValue.m_46250_(defaultRandomizeColor)
            );
        } catch (Throwable t) {
            // The retry reuses the already computed defaultRandomizeColor, so both paths register
            // the same default.
            RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT = GameRules.m_46189_(
                "dordaLinRandomizeCEColor", GameRules.Category.MOBS,
                GameRules.BooleanValue.m_46250_(defaultRandomizeColor)
            );
        }

        // Primary: PLAYER category; fallback: MOBS category if registration fails
        boolean defaultTpa = true;
        try {
            // Unlike the color default, this one starts true, so a failed config read leaves the
            // rule defaulting to enabled.
            defaultTpa = DordaLinConfigs.DEFAULT_ENABLE_TPA.get();
        } catch (Throwable ignored) {
        }
        try {
            ENABLE_TPA = GameRules.m_46189_(
                "dordaLinEnableTPA", GameRules.Category.PLAYER,
                GameRules.BooleanValue.m_46250_(defaultTpa)
            );
        } catch (Throwable t) {
            ENABLE_TPA = GameRules.m_46189_(
                "dordaLinEnableTPA", GameRules.Category.MOBS,
                GameRules.BooleanValue.m_46250_(defaultTpa)
            );
        }

        // Primary: PLAYER category; fallback: MOBS category if registration fails
        boolean defaultRevive = false;
        try {
            // Starts false, so a failed config read leaves revive disabled by default.
            defaultRevive = DordaLinConfigs.DEFAULT_ENABLE_REVIVE.get();
        } catch (Throwable ignored) {
        }
        try {
            ENABLE_REVIVE = GameRules.m_46189_(
                "dordaLinEnableRevive", GameRules.Category.PLAYER,
                GameRules.BooleanValue.m_46250_(defaultRevive)
            );
        } catch (Throwable t) {
            ENABLE_REVIVE = GameRules.m_46189_(
                "dordaLinEnableRevive", GameRules.Category.MOBS,
                GameRules.BooleanValue.m_46250_(defaultRevive)
            );
        }

        // Primary: PLAYER category; fallback: MOBS category if registration fails
        boolean defaultInnateTalentRules = false;
        // Reads the same forceRandomCursedTechnique setting as the color rule a second time, and
        // that one result becomes the default of all six innate talent rules below.
        try {
            Object cfg = JujutsucraftConfig.forceRandomCursedTechnique.get();
            if (cfg instanceof Boolean) defaultInnateTalentRules = (Boolean) cfg;
        } catch (Throwable ignored) {
        }
        try {
            // Each talent rule repeats the PLAYER-then-MOBS try/catch on its own, so a failed
            // PLAYER registration for one rule does not change the category of the others.
            INNATE_BARRIER_TALENT = GameRules.m_46189_("dordaLinInnateBarrierTalent", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_BARRIER_TALENT = GameRules.m_46189_("dordaLinInnateBarrierTalent", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_RCT_TALENT = GameRules.m_46189_("dordaLinInnateRCTTalent", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_RCT_TALENT = GameRules.m_46189_("dordaLinInnateRCTTalent", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_RCT_OUTPUT_TALENT = GameRules.m_46189_("dordaLinInnateRCTOutputTalent", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_RCT_OUTPUT_TALENT = GameRules.m_46189_("dordaLinInnateRCTOutputTalent", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_BF_TALENT = GameRules.m_46189_("dordaLinInnateBFTalent", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_BF_TALENT = GameRules.m_46189_("dordaLinInnateBFTalent", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_CE_POOL_TALENT = GameRules.m_46189_("dordaLinInnateCEPoolTalent", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_CE_POOL_TALENT = GameRules.m_46189_("dordaLinInnateCEPoolTalent", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            // The rule name ends in CEEfficiency without Talent, unlike the field; the string, not
            // the field, is what the gamerule command accepts.
            INNATE_CE_EFFICIENCY_TALENT = GameRules.m_46189_("dordaLinInnateCEEfficiency", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_CE_EFFICIENCY_TALENT = GameRules.m_46189_("dordaLinInnateCEEfficiency", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
    }
}
