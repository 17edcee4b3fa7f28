// Stand-in for Forge's EntityTeleportEvent: posted before an entity teleports; canceling keeps it in place.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    public EntityTeleportEvent(Entity entity) {
        super(entity);
    }
}
