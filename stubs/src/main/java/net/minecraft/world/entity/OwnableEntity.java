// Stand-in for Minecraft's OwnableEntity: an entity with an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public interface OwnableEntity {
    UUID m_21805_();

    default Entity m_269323_() {
        UUID owner = m_21805_();
        if (owner == null || !(this instanceof Entity self) || !(self.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(owner);
    }
}
