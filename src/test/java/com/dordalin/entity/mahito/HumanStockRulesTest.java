package com.dordalin.entity.mahito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.technique.TechniquePolymorphicSoulIsomerProcedureMixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** The human stock Mahito's techniques spend, through the soul isomer procedure's hooks. */
class HumanStockRulesTest {
    private static final Class<?> ISOMER = TechniquePolymorphicSoulIsomerProcedureMixin.class;

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /** One cast: the procedure's HEAD, its spawns of isomers through the redirect, its RETURN; the spawned ones. */
    private static int cast(ServerPlayer mahito, int attempts) {
        TestSupport.inject(ISOMER, "jja$init", level(), mahito);
        int spawned = 0;
        for (int i = 0; i < attempts; i++) {
            Entity isomer = JujutsucraftModEntities.SUKUNA.get().m_20615_(level());
            boolean added = (boolean) TestSupport.invoke(ISOMER, "jja$consumeHumanStock", level(), isomer);
            assertEquals(added, level().standInEntities().contains(isomer));
            if (added) spawned++;
            isomer.m_146870_();
        }
        TestSupport.inject(ISOMER, "jja$cleanup", level(), mahito);
        return spawned;
    }

    private static int stock(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == JujutsucraftModItems.HUMAN_STOCK.get()) n += s.m_41613_();
        }
        return n;
    }

    // J40 (Mahito human stock): each soul isomer costs three stocked humans, taken across stacks; an isomer the stock
    // can't pay for is not spawned, and a cast that spawned none has its skill reset; in creative nothing is spent.
    @Test
    void soulIsomerSpendsThreeStockedHumansEach() {
        ServerPlayer mahito = TestSupport.player("isomer");
        mahito.m_150109_().m_6836_(3, new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 2));
        mahito.m_150109_().m_6836_(7, new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 5));
        mahito.getPersistentData().m_128347_("skill", 1510);
        mahito.getPersistentData().m_128347_("cnt1", 4);
        assertEquals(2, cast(mahito, 2));
        assertEquals(1, stock(mahito));
        assertTrue(mahito.m_150109_().m_8020_(3).m_41619_(), "an emptied stack leaves its slot");

        mahito.m_150109_().m_6836_(7, ItemStack.f_41583_);
        assertEquals(0, cast(mahito, 1));
        assertEquals(0.0, mahito.getPersistentData().m_128459_("skill"));
        assertEquals(0.0, mahito.getPersistentData().m_128459_("cnt1"));

        mahito.m_150109_().m_6836_(5, new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 1));
        mahito.f_8941_.m_143473_(GameType.CREATIVE);
        assertEquals(2, cast(mahito, 2));
        assertEquals(1, stock(mahito));
    }
}
