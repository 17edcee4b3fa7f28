// Stand-in for Minecraft's LivingEntity: health, attributes, equipment and mob effects that tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final AttributeMap attributes = new AttributeMap();
    private RandomSource random = RandomSource.m_216327_();
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;

    public int f_20919_;
    public float f_20884_;
    public float f_20886_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // ---- health ----
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public float m_21233_() { return (float) attributes.m_22181_(Attributes.f_22276_); }
    public AttributeMap m_21204_() { return attributes; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return attributes.m_22146_(attribute);
    }
    public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute attribute) { return attributes.m_22181_(attribute); }
    /**
     * A fresh tracker is made on every call, so nothing it records is kept. Minecraft keeps one
     * tracker per entity.
     */
    public net.minecraft.world.damagesource.CombatTracker m_21231_() { return new net.minecraft.world.damagesource.CombatTracker(this); }
    /** Whether nothing but air lies on the line between the two eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != level) return false;
        return level.m_45547_(new net.minecraft.world.level.ClipContext(m_146892_(), other.m_146892_(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public RandomSource m_217043_() { return random; }
    /** Gives the entity a seeded random, so a test's draws repeat. */
    public void standInSeedRandom(long seed) { this.random = RandomSource.m_216335_(seed); }
    public DamageSource m_21225_() { return lastDamageSource; }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity mob) { this.lastHurtByMob = mob; }

    /**
     * A hit as the game deals it: the attack and hurt events may cancel it or change the amount; at 0 health the death
     * event is posted, and a canceled death leaves the entity alive.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Minecraft, nothing checks the invulnerable flag or hurt-cooldown ticks, and no
        // armour, absorption or LivingDamageEvent step runs. The hurt event's amount comes
        // straight off health.
        if (m_213877_() || dead || health <= 0.0F) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        lastDamageSource = source;
        if (source != null && source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        health = Math.max(0.0F, health - hurt.getAmount());
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** Death: the death event may cancel it. */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        f_20919_ = 1;
        standInOnDeath(source);
    }

    /**
     * Discards at once, whereas Minecraft keeps a dead entity through a 20-tick death animation
     * before removing it.
     */
    protected void standInOnDeath(DamageSource source) { m_146870_(); }

    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0.0F; }

    @Override
    public void m_6074_() {
        if (level != null) m_6469_(m_269291_().m_269341_(), Float.MAX_VALUE);
        else m_146870_();
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /**
     * Empty, unlike Minecraft, which starts the arm swing and tells clients.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {}

    // ---- effects ----
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public boolean hasEffect(MobEffect effect) { return m_21023_(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }
    public boolean addEffect(MobEffectInstance instance) { return m_7292_(instance); }
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        // Adding, removing and expiring effects here post none of Forge's effect events, and no
        // check is made on whether the entity can take the effect.
        MobEffectInstance old = effects.get(instance.m_19544_());
        if (old == null) {
            effects.put(instance.m_19544_(), instance);
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
            return true;
        }
        return old.m_19558_(instance);
    }
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed != null) effect.m_6386_(this, attributes, removed.m_19564_());
        return removed != null;
    }
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        for (MobEffect effect : new ArrayList<>(effects.keySet())) m_21195_(effect);
        return any;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        for (MobEffectInstance instance : new ArrayList<>(effects.values())) {
            if (!instance.m_19552_(this, () -> {})) m_21195_(instance.m_19544_());
        }
        if (f_20919_ > 0) f_20919_++;
    }
}
