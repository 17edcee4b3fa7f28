// Stand-in for Minecraft's MobEffects: the vanilla effects the mod names, with their ids.
package net.minecraft.world.effect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    private static final Map<ResourceLocation, MobEffect> BY_ID_MUTABLE = new LinkedHashMap<>();
    /** The vanilla effects by id, for the stand-in's registry of mob effects. */
    public static final Map<ResourceLocation, MobEffect> BY_ID = Collections.unmodifiableMap(BY_ID_MUTABLE);

    /** MOVEMENT_SPEED */
    public static final MobEffect f_19596_ = register("speed", MobEffectCategory.BENEFICIAL);
    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL);
    /** DAMAGE_BOOST */
    public static final MobEffect f_19600_ = register("strength", MobEffectCategory.BENEFICIAL);
    /** REGENERATION */
    public static final MobEffect f_19605_ = register("regeneration", MobEffectCategory.BENEFICIAL);
    /** INVISIBILITY */
    public static final MobEffect f_19609_ = register("invisibility", MobEffectCategory.BENEFICIAL);
    /** BLINDNESS */
    public static final MobEffect f_19610_ = register("blindness", MobEffectCategory.HARMFUL);
    /** WEAKNESS */
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL);
    /** HEALTH_BOOST */
    public static final MobEffect f_19616_ = register("health_boost", MobEffectCategory.BENEFICIAL);
    /** GLOWING */
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL);

    private static MobEffect register(String path, MobEffectCategory category) {
        // Each effect gets colour 0 and a plain MobEffect, unlike the game, where each has its own
        // colour and some, such as regeneration or speed, heal or change attributes.
        MobEffect effect = new MobEffect(category, 0);
        BY_ID_MUTABLE.put(new ResourceLocation("minecraft", path), effect);
        return effect;
    }
}
