// Stand-in for the companion mod's DhruvBarrierLifecycleService: reads the owner stored on a barrier block.
package com.jujutsutweaks.world.domain;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class DhruvBarrierLifecycleService {
    /** The OWNER_UUID of the block's data, stored as a UUID or as its text; null when absent or unreadable. */
    public static UUID readOwnerUuid(CompoundTag nbt) {
        if (nbt == null) {
            return null;
        }
        if (nbt.m_128403_("OWNER_UUID")) {
            return nbt.m_128342_("OWNER_UUID");
        }
        if (nbt.m_128441_("OWNER_UUID")) {
            try {
                return UUID.fromString(nbt.m_128461_("OWNER_UUID"));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
