// Stand-in for Minecraft's MobEffect: a status effect with a category, a colour and a per-tick hook.
package net.minecraft.world.effect;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getDescriptionId: "effect.<namespace>.<path>" of the registered id. */
    public String m_19481_() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** isDurationEffectTick: whether applyEffectTick runs on this tick; a plain effect has no tick work. */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    /** applyEffectTick: the effect's work on one tick. */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /** addAttributeModifiers: the stand-in's effects carry no attribute modifiers, so nothing to add. */
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
    }

    /** removeAttributeModifiers: nothing was added, so nothing to remove. */
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
    }

    /** Forge's client hook for icons; nothing to set up in the stand-in. */
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    }

    @Override
    public String toString() {
        return "MobEffect[" + category + ", #" + Integer.toHexString(color) + "]";
    }
}
