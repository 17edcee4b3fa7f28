// Stand-in for the host mod's GetDistanceIteratorProcedure: the distance between two entities.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class GetDistanceIteratorProcedure {
    public static double execute(Entity entity, Entity entityiterator) {
        if (entity == null || entityiterator == null)
            return 0;
        return Math.sqrt(Math.pow(entity.m_20185_() - entityiterator.m_20185_(), 2) + Math.pow(entity.m_20186_() - entityiterator.m_20186_(), 2)
                + Math.pow(entity.m_20189_() - entityiterator.m_20189_(), 2));
    }
}
