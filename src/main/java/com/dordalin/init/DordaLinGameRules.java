/*
 * Declares static game rule keys for the addon and assigns a subset of them in register(), which
 * passes each a rule name, a category and a starting value through GameRules.m_46189_. Each key
 * stays null until register() runs, so that call must come before any code reads a key. Most calls
 * first try a category such as DROPS or PLAYER and, if that throws anything, repeat the same call
 * with MOBS. The TPA, Revive, colour and innate-talent rules take their starting values from
 * config holders, and each keeps a fixed value when the read fails.
 */
package com.dordalin.init;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.minecraft.world.level.GameRules;

/**
 * GameRules for Jujutsu Addon
 */
public final class DordaLinGameRules {
    // Items-only toggle for Simple Domain
    public static GameRules.Key<GameRules.BooleanValue> dordaLinSimpleDomainItemOnly;
    // Items-only toggle for FBE
    public static GameRules.Key<GameRules.BooleanValue> dordaLinFBEItemOnly;
    // Enable automatic RCT
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_RCT_AUTO;
    // Enable RCT output
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_RCT_OUTPUT;
    // Enable brain destruction
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_BRAIN_DESTRUCTION;
    // Enable scaling curse power to level
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_LEVEL_CURSE_POWER_SCALING;
    // Enable TPA; default from config (true if the config is unavailable)
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_TPA;
    // Enable Revive; default from config (false if the config is unavailable)
    public static GameRules.Key<GameRules.BooleanValue> ENABLE_REVIVE;
    // Randomize profession on force random
    public static GameRules.Key<GameRules.BooleanValue> RANDOMIZE_PROFESSION_ON_FORCE_RANDOM;
    // Randomize curse energy color on character select; default follows the forceRandomCursedTechnique config
    public static GameRules.Key<GameRules.BooleanValue> RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT;

    // GameRules-backed gameplay toggles
    /** Mob scaling uses the weakest player when true. */
    public static GameRules.Key<GameRules.BooleanValue> USE_WEAKEST_PLAYER_FOR_MOB_SCALING;
    /** Show the fame message for an unaware kill when true. */
    public static GameRules.Key<GameRules.BooleanValue> SHOW_FAME_MESSAGE_ON_UNAWARE_KILL;
    /** Black Flash: applies at all combo stages when true. */
    public static GameRules.Key<GameRules.BooleanValue> BLACK_FLASH_ALL_COMBO_STAGES;
    /** Da Infinity Pierce: when true, requires an empty main hand. */
    public static GameRules.Key<GameRules.BooleanValue> DA_INFINITY_PIERCE_REQUIRES_EMPTY_MAIN_HAND;
    // Innate talent gate rules
    public static GameRules.Key<GameRules.BooleanValue> INNATE_BARRIER_TALENT;
    /**
     * Like INNATE_BARRIER_TALENT, this key and the next four all start from one shared value that
     * register() derives from forceRandomCursedTechnique.
     */
    public static GameRules.Key<GameRules.BooleanValue> INNATE_RCT_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_RCT_OUTPUT_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_BF_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_CE_POOL_TALENT;
    public static GameRules.Key<GameRules.BooleanValue> INNATE_CE_EFFICIENCY_TALENT;
    /** Day and night speed. 1 = normal. Default 1. */
    public static GameRules.Key<GameRules.IntegerValue> DAY_SPEED;
    /**
     * The rule name is dordaLinNightSpeed, and the field stays null until register() assigns it.
     */
    public static GameRules.Key<GameRules.IntegerValue> NIGHT_SPEED;
    /** Six Eyes: drop chance percent. Default 0. Category DROPS (fallback MOBS). */
    public static GameRules.Key<GameRules.IntegerValue> SIX_EYES_DROP_CHANCE;
    /**
     * Registered the same way as SIX_EYES_DROP_CHANCE, with DROPS tried first and MOBS as the
     * fallback, but with 100 where the Six Eyes rule passes 0.
     */
    public static GameRules.Key<GameRules.IntegerValue> SUKUNA_FINGER_DROP_CHANCE;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_INSECT_DROP_SUKUNA_FINGER;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_DEATH_PAINTING_DROP;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_MIGUEL_DROP_BLACK_ROPE;
    /**
     * This key and the next one both start false, and they are the last keys register() assigns.
     */
    public static GameRules.Key<GameRules.BooleanValue> FORCE_FUSHIGURO_TOJI_BUG_DROP_PLAYFUL_CLOUD;
    public static GameRules.Key<GameRules.BooleanValue> FORCE_FUSHIGURO_TOJI_DROP_RANDOM_SPECIAL;

    /** Domain unstable duration in ticks. */
    public static GameRules.Key<GameRules.IntegerValue> DOMAIN_UNSTABLE_DURATION_TICKS;

    /**
     * The private constructor means nothing can create an instance, so every key is reached
     * statically.
     */
    private DordaLinGameRules() {
    }

    /**
     * Registers the addon's game rules.
     */
    public static void register() {
        // Speed modifiers
        DAY_SPEED = GameRules.m_46189_("dordaLinDaySpeed", GameRules.Category.UPDATES, GameRules.IntegerValue.m_46312_(1));
        // Neither speed rule sits inside a try, so if either call throws, the exception leaves
        // register() and every key assigned after this point stays null.
        NIGHT_SPEED = GameRules.m_46189_("dordaLinNightSpeed", GameRules.Category.UPDATES, GameRules.IntegerValue.m_46312_(1));

        // If the DROPS call throws anything, the catch registers the same name under MOBS instead.
        // A throw from that second call is not caught, so it ends register().
        try {
            SIX_EYES_DROP_CHANCE = GameRules.m_46189_("dordaLinSixEyesDropChance", GameRules.Category.DROPS, GameRules.IntegerValue.m_46312_(0));
        } catch (Throwable t) {
            SIX_EYES_DROP_CHANCE = GameRules.m_46189_("dordaLinSixEyesDropChance", GameRules.Category.MOBS, GameRules.IntegerValue.m_46312_(0));
        }
        try {
            SUKUNA_FINGER_DROP_CHANCE = GameRules.m_46189_("dordaLinSukunaFingerDropChance", GameRules.Category.DROPS, GameRules.IntegerValue.m_46312_(100));
        } catch (Throwable t) {
            SUKUNA_FINGER_DROP_CHANCE = GameRules.m_46189_("dordaLinSukunaFingerDropChance", GameRules.Category.MOBS, GameRules.IntegerValue.m_46312_(100));
        }

        // The value starts false and takes the config value only when get() returns a Boolean. A
        // null or non-Boolean result, or any throw, leaves it false. For example,
        // forceRandomCursedTechnique set to true gives this rule a starting value of true.
        boolean defaultRandomizeColor = false;
        try {
            // The read sits inside the try, so any Throwable it raises keeps the default instead
            // of ending registration.
            Object cfg = JujutsucraftConfig.forceRandomCursedTechnique.get();
            if (cfg instanceof Boolean)
                defaultRandomizeColor = (Boolean) cfg;
        } catch (Throwable ignored) {
        }
        // Uses PLAYER first with a MOBS fallback, the same pattern as the drop-chance rules.
        try {
            RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT = GameRules.m_46189_("dordaLinRandomizeCEColor", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultRandomizeColor));
        } catch (Throwable t) {
            RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT = GameRules.m_46189_("dordaLinRandomizeCEColor", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultRandomizeColor));
        }

        // Stays true if reading DEFAULT_ENABLE_TPA throws. Otherwise the result is assigned
        // straight to the boolean with no type check.
        boolean defaultTpa = true;
        try {
            defaultTpa = DordaLinConfigs.DEFAULT_ENABLE_TPA.get();
        } catch (Throwable ignored) {
        }
        try {
            ENABLE_TPA = GameRules.m_46189_("dordaLinEnableTPA", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultTpa));
        } catch (Throwable t) {
            ENABLE_TPA = GameRules.m_46189_("dordaLinEnableTPA", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultTpa));
        }

        // Mirrors the TPA block but starts from false, so Revive starts off unless
        // DEFAULT_ENABLE_REVIVE reads as true.
        boolean defaultRevive = false;
        try {
            defaultRevive = DordaLinConfigs.DEFAULT_ENABLE_REVIVE.get();
        } catch (Throwable ignored) {
        }
        try {
            ENABLE_REVIVE = GameRules.m_46189_("dordaLinEnableRevive", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(defaultRevive));
        } catch (Throwable t) {
            ENABLE_REVIVE = GameRules.m_46189_("dordaLinEnableRevive", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(defaultRevive));
        }

        // Reads forceRandomCursedTechnique a second time, with the same Boolean check, to get one
        // value that all six innate talent rules below share. Changing this value changes all six.
        boolean defaultInnateTalentRules = false;
        try {
            Object cfg = JujutsucraftConfig.forceRandomCursedTechnique.get();
            if (cfg instanceof Boolean)
                defaultInnateTalentRules = (Boolean) cfg;
        } catch (Throwable ignored) {
        }
        // Each talent rule has its own try/catch, so a rule that falls back to MOBS does not move
        // the others.
        try {
            INNATE_BARRIER_TALENT = GameRules.m_46189_("dordaLinInnateBarrierTalent", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_BARRIER_TALENT = GameRules.m_46189_("dordaLinInnateBarrierTalent", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_RCT_TALENT = GameRules.m_46189_("dordaLinInnateRCTTalent", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_RCT_TALENT = GameRules.m_46189_("dordaLinInnateRCTTalent", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_RCT_OUTPUT_TALENT = GameRules.m_46189_("dordaLinInnateRCTOutputTalent", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_RCT_OUTPUT_TALENT = GameRules.m_46189_("dordaLinInnateRCTOutputTalent", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_BF_TALENT = GameRules.m_46189_("dordaLinInnateBFTalent", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_BF_TALENT = GameRules.m_46189_("dordaLinInnateBFTalent", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        try {
            INNATE_CE_POOL_TALENT = GameRules.m_46189_("dordaLinInnateCEPoolTalent", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_CE_POOL_TALENT = GameRules.m_46189_("dordaLinInnateCEPoolTalent", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }
        // The rule name here is dordaLinInnateCEEfficiency, without the Talent suffix the other
        // five names carry. Anything that looks this rule up by name must use this exact string.
        try {
            INNATE_CE_EFFICIENCY_TALENT = GameRules.m_46189_("dordaLinInnateCEEfficiency", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        } catch (Throwable t) {
            INNATE_CE_EFFICIENCY_TALENT = GameRules.m_46189_("dordaLinInnateCEEfficiency", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(defaultInnateTalentRules));
        }

        // Both Toji drop rules start false and use DROPS with a MOBS fallback, like the
        // drop-chance rules above.
        try {
            FORCE_FUSHIGURO_TOJI_BUG_DROP_PLAYFUL_CLOUD = GameRules.m_46189_("dordaLinForceTojiBugPlayfulCloud", GameRules.Category.DROPS, GameRules.BooleanValue.m_46250_(false));
        } catch (Throwable t) {
            FORCE_FUSHIGURO_TOJI_BUG_DROP_PLAYFUL_CLOUD = GameRules.m_46189_("dordaLinForceTojiBugPlayfulCloud", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(false));
        }
        try {
            FORCE_FUSHIGURO_TOJI_DROP_RANDOM_SPECIAL = GameRules.m_46189_("dordaLinForceTojiDropRandomSpecial", GameRules.Category.DROPS, GameRules.BooleanValue.m_46250_(false));
        } catch (Throwable t) {
            FORCE_FUSHIGURO_TOJI_DROP_RANDOM_SPECIAL = GameRules.m_46189_("dordaLinForceTojiDropRandomSpecial", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(false));
        }
    }
}
