// Stand-in for Minecraft's CollisionContext: what is asking for a block's collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** empty: no entity asks. */
    static CollisionContext m_82749_() {
        return EntityCollisionContext.EMPTY;
    }

    /** of: the entity asks (an entity moving into the cell). */
    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
