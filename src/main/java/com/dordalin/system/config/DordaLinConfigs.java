/*
 * Builds the mod's common ForgeConfigSpec in a static initialiser, grouping values into named
 * sections with ranges on the numeric ones. A few reads go through wrappers that return a fixed
 * default if the read throws. Values can also come from an optional external tweaks class, found
 * by name with reflection: public static fields are read by name, and each field's object is
 * unwrapped by calling its public no-arg get(). Found Field and Method objects are cached in
 * concurrent maps keyed by field name and by value class. When the class, field, method or
 * expected type is missing, each getter returns its own hard-coded default.
 */
package com.dordalin.system.config;

import com.dordalin.system.constant.DordaLinConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Static-only holder of the config spec, its values and the reflection readers.
 */
public final class DordaLinConfigs {
    private DordaLinConfigs() {}

    // ---------- Cached reflection ----------
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps the runtime class of a field's value to that class's public get() method. Missing
     * methods are not cached, just like missing fields.
     */
    private static final Map<Class<?>, Method> GETTER_CACHE = new ConcurrentHashMap<>();

    /**
     * Null until Class.forName succeeds. A class that cannot be found leaves it null, so the
     * lookup is retried on each call.
     */
    private static volatile Class<?> TWEAKS_CLASS;
    /**
     * Cached on the first successful lookup in getDomainExpansionRadius. volatile makes a written
     * value visible to other threads.
     */
    private static volatile Method DOMAIN_RADIUS_METHOD;

    /**
     * Assigned only at the end of the static block. Every value must be defined on the builder
     * before build() for it to be part of the spec.
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    // General
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEBUG_LOGGING;

    // Combat / domain
    public static final ForgeConfigSpec.BooleanValue BLACK_FLASH_RESTRICT_WEAPON_TYPES;
    public static final ForgeConfigSpec.BooleanValue BLACK_FLASH_ALLOW_ALL_COMBO_STAGES;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT;
    /**
     * Range 0–2, default 1. isSimpleDomainMasteryItemOnly is true only for 1, so 0 and 2 both read
     * as false.
     */
    public static final ForgeConfigSpec.IntValue SIMPLE_DOMAIN_MASTERY_MODE;
    public static final ForgeConfigSpec.IntValue FALLING_BLOSSOM_EMOTION_MASTERY_MODE;
    /**
     * Clamped range 0.1–16.0, default 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue MALEVOLENT_SHRINE_TERRAIN_DESTRUCTION_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY;

    // Cursed spirit friendly fire
    public static final ForgeConfigSpec.BooleanValue ALLOW_CURSED_SPIRIT_FRIENDLY_HITS;

    // RCT
    public static final ForgeConfigSpec.BooleanValue ENABLE_RCT_AUTO;
    public static final ForgeConfigSpec.BooleanValue ENABLE_RCT_OUTPUT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BRAIN_DESTRUCTION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BRAIN_REGENERATION;

    // Loot / forced drops
    public static final ForgeConfigSpec.BooleanValue FORCE_INSECT_LOOT;
    public static final ForgeConfigSpec.BooleanValue FORCE_DEATH_PAINTING_LOOT;
    public static final ForgeConfigSpec.BooleanValue FORCE_MIGUEL_LOOT;
    public static final ForgeConfigSpec.BooleanValue FORCE_TOJI_ZENIN_LOOT;
    public static final ForgeConfigSpec.BooleanValue FORCE_TOJI_FUSHIGURO_LOOT;

    // Commands
    public static final ForgeConfigSpec.BooleanValue DEFAULT_ENABLE_TPA;
    public static final ForgeConfigSpec.BooleanValue DEFAULT_ENABLE_REVIVE;

    // Player level / items
    public static final ForgeConfigSpec.BooleanValue ENABLE_SMOOTH_PLAYER_LEVEL_FROM_FAME;
    public static final ForgeConfigSpec.BooleanValue SUKUNA_FINGER_ITADORI_ONLY;

    // Technique selection
    public static final ForgeConfigSpec.IntValue CURSED_TECHNIQUE_CHANGER_AMOUNT;

    // Other addon power/technique tuning
    public static final ForgeConfigSpec.IntValue NOBARA_NAIL_REFILL_COUNT;

    // RCT Advancement thresholds
    public static final ForgeConfigSpec.DoubleValue RCT_ADV_THRESHOLD_MULTIPLIER_OUTPUT;
    public static final ForgeConfigSpec.DoubleValue RCT_ADV_THRESHOLD_MULTIPLIER_DESTRUCTION;
    public static final ForgeConfigSpec.DoubleValue RCT_ADV_THRESHOLD_MULTIPLIER_REGENERATION;
    public static final ForgeConfigSpec.DoubleValue RCT_ADV_THRESHOLD_MULTIPLIER_AUTO;

    static {
        // Each push/pop pair nests the keys between them under a section name; for example
        // restrict_weapon_types sits under black_flash. Every push must be matched by a pop before
        // build().
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Defined before any push, so debug_logging is a top-level key.
        ENABLE_DEBUG_LOGGING = b
                .comment("Enable debug logs")
                .define("debug_logging", false);

        b.push("black_flash");
        BLACK_FLASH_RESTRICT_WEAPON_TYPES = b.comment("Restrict to specific weapon types").define("restrict_weapon_types", true);
        BLACK_FLASH_ALLOW_ALL_COMBO_STAGES = b.comment("Allow trigger at any combo stage").define("allow_all_combo_stages", true);
        b.pop();

        b.push("domain_related");
        REQUIRE_OBSERVATION_OF_THE_SOUL_FOR_SELECTIVE_SURE_HIT = b.comment("Require Observation of the Soul for selective sure-hit").define("require_observation_of_the_soul_for_selective_sure_hit", false);
        SIMPLE_DOMAIN_MASTERY_MODE = b.comment("Simple Domain mastery: 0=off, 1=item, 2=item/technique").defineInRange("simple_domain_mastery_mode", 1, 0, 2);
        FALLING_BLOSSOM_EMOTION_MASTERY_MODE = b.comment("Falling Blossom mastery: 0=off, 1=item, 2=item/technique").defineInRange("falling_blossom_emotion_mastery_mode", 1, 0, 2);
        MALEVOLENT_SHRINE_TERRAIN_DESTRUCTION_MULTIPLIER = b.comment("Terrain destruction multiplier").defineInRange("malevolent_shrine_terrain_destruction_multiplier", 1.0, 0.1, 16.0);
        b.pop();

        // The cursed-spirit friendly-hit flag is also stored under the combat section, not a
        // section of its own.
        b.push("combat");
        DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY = b.comment("Pierce Infinity only when unarmed").define("domain_amplification_pierce_infinity_unarmed_only", true);
        ALLOW_CURSED_SPIRIT_FRIENDLY_HITS = b.comment("Allow friendly hits between cursed spirits").define("allow_cursed_spirit_friendly_hits", true);
        b.pop();

        b.push("rct");
        ENABLE_RCT_AUTO = b.comment("Enable Auto RCT").define("enable_rct_auto", true);
        ENABLE_RCT_OUTPUT = b.comment("Enable RCT Output").define("enable_rct_output", true);
        ENABLE_BRAIN_DESTRUCTION = b.comment("Enable Brain Destruction").define("enable_brain_destruction", true);
        ENABLE_BRAIN_REGENERATION = b.comment("Enable Brain Regeneration").define("enable_brain_regeneration", true);
        RCT_ADV_THRESHOLD_MULTIPLIER_OUTPUT = b.comment("RCT threshold multiplier (output)").defineInRange("rct_adv_threshold_multiplier_output", 1.0, 0.0, 100.0);
        RCT_ADV_THRESHOLD_MULTIPLIER_DESTRUCTION = b.comment("RCT threshold multiplier (destruction)").defineInRange("rct_adv_threshold_multiplier_destruction", 2.0, 0.0, 100.0);
        RCT_ADV_THRESHOLD_MULTIPLIER_REGENERATION = b.comment("RCT threshold multiplier (regeneration)").defineInRange("rct_adv_threshold_multiplier_regeneration", 3.0, 0.0, 100.0);
        RCT_ADV_THRESHOLD_MULTIPLIER_AUTO = b.comment("RCT threshold multiplier (auto)").defineInRange("rct_adv_threshold_multiplier_auto", 4.0, 0.0, 100.0);
        b.pop();

        b.push("loot");
        FORCE_INSECT_LOOT = b.comment("Force insect loot").define("force_insect", true);
        FORCE_DEATH_PAINTING_LOOT = b.comment("Force Death Painting loot").define("force_death_painting", true);
        FORCE_MIGUEL_LOOT = b.comment("Force Miguel loot").define("force_miguel", true);
        FORCE_TOJI_ZENIN_LOOT = b.comment("Force Toji Zenin loot").define("force_toji_zenin", true);
        FORCE_TOJI_FUSHIGURO_LOOT = b.comment("Force Toji Fushiguro loot").define("force_toji_fushiguro", true);
        b.pop();

        b.push("command");
        DEFAULT_ENABLE_TPA = b.comment("Enable /tpa by default").define("enable_tpa", true);
        DEFAULT_ENABLE_REVIVE = b.comment("Enable revive by default").define("enable_revive", false);
        b.pop();

        b.push("player");
        ENABLE_SMOOTH_PLAYER_LEVEL_FROM_FAME = b.comment("Derive player level smoothly from fame").define("enable_smooth_player_level_from_fame", false);
        SUKUNA_FINGER_ITADORI_ONLY = b.comment("Only Itadori can eat Sukuna fingers").define("sukuna_finger_itadori_only", false);
        b.pop();

        b.push("selection");
        CURSED_TECHNIQUE_CHANGER_AMOUNT = b
                .comment("Cursed Technique Changer amount")
                .defineInRange("cursed_technique_changer_amount", 1, 1, 64);
        b.pop();

        b.push("technique");
        NOBARA_NAIL_REFILL_COUNT = b.comment("Nobara nail refill count").defineInRange("nobara_nail_refill_count", 32, 0, 256);
        b.pop();

        // Turns every definition above into the spec.
        COMMON_SPEC = b.build();
    }

    // ------------------------------------------------------------------
    // SAFE READERS
    // ------------------------------------------------------------------
    private static <T> T safeGet(ForgeConfigSpec.ConfigValue<T> val, String name, T def) {
        try {
            return val.get();
        } catch (Throwable t) {
            if (DordaLinConstants.LOGGER.isTraceEnabled()) DordaLinConstants.LOGGER.trace(name + ": config read failed", t);
            return def;
        }
    }

    public static boolean isBrainDestructionEnabled() { return safeGet(ENABLE_BRAIN_DESTRUCTION, "isBrainDestructionEnabled", true); }
    public static boolean isBrainRegenerationEnabled() { return safeGet(ENABLE_BRAIN_REGENERATION, "isBrainRegenerationEnabled", true); }
    /**
     * A read failure falls back to 1, which makes this return true.
     */
    public static boolean isSimpleDomainMasteryItemOnly() { return safeGet(SIMPLE_DOMAIN_MASTERY_MODE, "isSimpleDomainMasteryItemOnly", 1) == 1; }
    public static boolean isFallingBlossomEmotionMasteryItemOnly() { return safeGet(FALLING_BLOSSOM_EMOTION_MASTERY_MODE, "isFallingBlossomEmotionMasteryItemOnly", 1) == 1; }

    // ------------------------------------------------------------------
    // TWEAKS BRIDGE (cached reflection)
    // ------------------------------------------------------------------
    private static Class<?> getTweaksClass() {
        // Fast path for after the class has been found once.
        if (TWEAKS_CLASS != null) return TWEAKS_CLASS;
        try {
            // The assignment caches the class and returns it in one step. ClassNotFoundException
            // leaves the cache null and returns null.
            return TWEAKS_CLASS = Class.forName("com.jujutsutweaks.JujutsuTweaksConfigs");
        } catch (ClassNotFoundException e) {
            if (DordaLinConstants.LOGGER.isTraceEnabled()) DordaLinConstants.LOGGER.trace("JujutsuTweaks not present", e);
            return null;
        }
    }

    /**
     * Returns 22.0 in four cases: the tweaks class is absent, it has no public
     * getDomainExpansionRadius(), the call fails, or the result is not a Number. Any Number is
     * widened, so an Integer 30 gives 30.0.
     */
    public static double getDomainExpansionRadius() {
        Class<?> tweaks = getTweaksClass();
        if (tweaks == null) return 22.0;
        try {
            Method m = DOMAIN_RADIUS_METHOD;
            if (m == null) {
                // Unlike the other tweaks values, this one comes from calling a method rather than
                // reading a field. invoke(null) below only works if that method is static.
                m = tweaks.getMethod("getDomainExpansionRadius");
                DOMAIN_RADIUS_METHOD = m;
            }
            Object val = m.invoke(null);
            if (val instanceof Number) return ((Number) val).doubleValue();
            if (DordaLinConstants.LOGGER.isTraceEnabled())
                DordaLinConstants.LOGGER.trace("Unexpected return type for getDomainExpansionRadius: " + (val == null ? "null" : val.getClass().getName()));
        } catch (ReflectiveOperationException e) {
            if (DordaLinConstants.LOGGER.isTraceEnabled()) DordaLinConstants.LOGGER.trace("getDomainExpansionRadius unavailable", e);
        } catch (Throwable t) {
            // Non-reflective errors are logged at debug level, one level above the trace used for
            // expected failures.
            DordaLinConstants.LOGGER.debug("getDomainExpansionRadius: unexpected error", t);
        }
        return 22.0;
    }

    /**
     * Reads a public static field by name and unwraps it with invokeGet. It returns null if the
     * class or field is missing, the value is null, or anything throws.
     */
    private static Object readTweaksValue(String fieldName) {
        Class<?> tweaks = getTweaksClass();
        if (tweaks == null) return null;

        try {
            Field f = FIELD_CACHE.computeIfAbsent(fieldName, key -> {
                try {
                    Field fld = tweaks.getField(key);
                    fld.setAccessible(true); // public field, so this is a harmless no-op
                    return fld;
                } catch (NoSuchFieldException e) {
                    return null;
                }
            });
            if (f == null) return null;
            // The null receiver reads the static field.
            Object val = f.get(null);
            return invokeGet(val);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the value's public get() and returns its result, or null if there is no such method or
     * the call throws. Because the cache is keyed by runtime class, values of the same type share
     * one Method.
     */
    private static Object invokeGet(Object val) {
        if (val == null) return null;
        Method m = GETTER_CACHE.computeIfAbsent(val.getClass(), c -> {
            try {
                Method mg = c.getMethod("get");
                mg.setAccessible(true);
                return mg;
            } catch (Exception e) {
                return null;
            }
        });
        if (m == null) return null;
        try {
            return m.invoke(val);
        } catch (Exception e) {
            return null;
        }
    }

    // Typed getters
    public static int getTweaksRctFatigueRate() { return numberValue("RCT_FATIGUE_RATE", 20); }
    /**
     * The fallback here is -1.
     */
    public static int getTweaksDomainExpansionDurationTicks() { return numberValue("DOMAIN_EXPANSION_DURATION_TICKS", -1); }
    /**
     * The fallback here is 5020.
     */
    public static int getTweaksJackpotDuration() { return numberValue("JACKPOT_DURATION", 5020); }
    /**
     * This returns false when the value is absent or not a Boolean.
     */
    public static boolean getTweaksBlackFlashBluntOnly() { Object v = readTweaksValue("BLACK_FLASH_BLUNT_ONLY"); return v instanceof Boolean && (Boolean) v; }
    /**
     * The reverse fallback of getTweaksBlackFlashBluntOnly: an absent or non-Boolean value yields
     * true.
     */
    public static boolean isTweaksWeakestPlayerMobScaling() { Object v = readTweaksValue("WEAKEST_PLAYER_MOB_SCALING"); return v instanceof Boolean ? (Boolean) v : true; }

    /**
     * Any Number is narrowed with intValue(), so a Double 20.7 becomes 20; anything else returns
     * def.
     */
    private static int numberValue(String field, int def) { Object v = readTweaksValue(field); return v instanceof Number ? ((Number) v).intValue() : def; }
}
