// Stand-in for Minecraft's EntityCollisionContext: a collision question asked for an entity (or for none).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    /** getEntity: null when no entity asks. */
    public Entity m_193113_() {
        return entity;
    }
}
