// Stand-in for Minecraft's MobEffectInstance: an effect with duration (-1 = infinite), amplifier and display flags.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    /** getEffect */
    public MobEffect m_19544_() {
        return effect;
    }

    /** getDuration */
    public int m_19557_() {
        return duration;
    }

    /** getAmplifier */
    public int m_19564_() {
        return amplifier;
    }

    /** isAmbient */
    public boolean m_19571_() {
        return ambient;
    }

    /** isVisible (particles) */
    public boolean m_19572_() {
        return visible;
    }

    /** showIcon */
    public boolean m_19575_() {
        return showIcon;
    }

    /**
     * One tick of the effect on its entity: runs the effect's tick hook when it asks for this tick,
     * then counts the duration down (an infinite -1 stays). Returns whether the effect is still active;
     * the living entity removes it when this returns false. The stand-in keeps no hidden weaker
     * instances, so onUpdate (run in the game when one takes over) is never run.
     */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) return false;
        if (effect.m_6584_(duration, amplifier)) {
            effect.m_6742_(entity, amplifier);
        }
        if (duration > 0) duration--;
        return duration != 0;
    }

    /**
     * Merges a newly added instance of the same effect into this one, as adding an effect that is
     * already active does: a stronger amplifier replaces it; the same amplifier with a longer (or
     * infinite) duration extends it. Returns whether anything changed.
     */
    public boolean m_19558_(MobEffectInstance other) {
        boolean stronger = other.amplifier > amplifier;
        boolean longer = other.amplifier == amplifier && duration != -1
                && (other.duration == -1 || other.duration > duration);
        if (!stronger && !longer) return false;
        amplifier = other.amplifier;
        duration = other.duration;
        ambient = other.ambient;
        visible = other.visible;
        showIcon = other.showIcon;
        return true;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
