package com.dordalin.mixin.entity.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.system.nbt.CompoundTagMixin;
import com.dordalin.system.util.MixinCallerContext;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Persistent data hooks: Entity.getPersistentData (EntityMixin) and CompoundTag.putDouble (CompoundTagMixin). */
class PersistentDataMixinsTest {

    // Reading an entity's persistent data records that entity for the hooks that follow; putDouble stores the
    // value it is given (charge counters included) under both of its names.
    @Test
    void persistentDataReadsRecordTheEntityAndDoublesPassUnchanged() {
        LivingEntity mob = DomainTestSupport.mob(-5000, 64, 5000);
        try {
            MixinSelf.invoke(mob, EntityMixin.class, "jja$trackPersistentDataEntity", new CallbackInfoReturnable<>("getPersistentData", false));
            assertSame(mob, MixinCallerContext.PERSISTENT_DATA_ENTITY.get());
        } finally {
            MixinCallerContext.PERSISTENT_DATA_ENTITY.remove();
        }
        assertEquals(12.5, TestSupport.invoke(CompoundTagMixin.class, "jja$adjustChargeCounterSrg", 12.5, "cnt6"));
        assertEquals(-3.0, TestSupport.invoke(CompoundTagMixin.class, "jja$adjustChargeCounterNamed", -3.0, "cnt1"));
    }
}
