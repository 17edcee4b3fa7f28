// Stand-in for Minecraft's DamageSource: the type of a hit and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity causingEntity;

    DamageSource(ResourceKey<DamageType> key, DamageType type, Entity causingEntity) {
        this.key = key;
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this(type.m_203543_().orElse(null), type.m_203334_(), causingEntity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null);
    }

    /** getEntity: the entity responsible for the hit. */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** is(ResourceKey): whether this is damage of that type. */
    public boolean m_276093_(ResourceKey<DamageType> typeKey) {
        return typeKey != null && typeKey.equals(key);
    }

    /** getMsgId */
    public String m_19385_() {
        return type.msgId();
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
