package com.dordalin.mixin.entity.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Attack logic: LogicAttackProcedure's verdict widened for cursed spirits and Mahito. */
class LogicAttackProcedureMixinTest {

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /** LogicAttackProcedure.execute's RETURN with the host's verdict; the verdict the caller then gets. */
    private static boolean verdict(Entity attacker, Entity target, boolean host) {
        CallbackInfoReturnable<Boolean> cir = TestSupport.injectReturnable(LogicAttackProcedureMixin.class,
                "dordalin$allowFriendlyCursedSpiritHits", host, level(), attacker, target);
        return cir.getReturnValue();
    }

    private static Entity mob(EntityType<?> type, ServerPlayer owner, boolean cursedSpirit) {
        Entity e = type.m_20615_(level());
        if (owner != null) e.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());
        e.getPersistentData().m_128379_("CursedSpirit", cursedSpirit);
        return e;
    }

    // A cursed-spirit player (or a summon of one) may hit another cursed spirit the host refused, unless the target
    // is theirs, a player, not a cursed spirit, the attacker is ranged-only or unowned, or the option is off; an allowed
    // hit stays allowed.
    @Test
    void cursedSpiritsMayHitEachOther() {
        ServerPlayer owner = TestSupport.player("mx5spirit");
        owner.getPersistentData().m_128379_("CursedSpirit", true);
        EntityType<?> plain = JujutsucraftModEntities.CHOSO.get();
        Entity summon = mob(plain, owner, false);
        Entity spirit = mob(plain, null, true);
        boolean saved = DordaLinConfigs.ALLOW_CURSED_SPIRIT_FRIENDLY_HITS.get();
        try {
            DordaLinConfigs.ALLOW_CURSED_SPIRIT_FRIENDLY_HITS.set(true);
            assertTrue(verdict(owner, spirit, false));
            assertTrue(verdict(summon, spirit, false), "a summon takes its owner's side");
            assertTrue(verdict(owner, mob(plain, null, false), true), "allowed stays allowed");
            assertFalse(verdict(owner, mob(plain, null, false), false), "target not a cursed spirit");
            assertFalse(verdict(owner, mob(plain, owner, true), false), "own summon");
            ServerPlayer other = TestSupport.player("mx5spirit2");
            other.getPersistentData().m_128379_("CursedSpirit", true);
            assertFalse(verdict(owner, other, false), "players are left to the host");
            assertFalse(verdict(mob(plain, null, true), spirit, false), "unowned attacker");
            summon.getPersistentData().m_128379_("onlyRanged", true);
            assertFalse(verdict(summon, spirit, false), "ranged-only");
            DordaLinConfigs.ALLOW_CURSED_SPIRIT_FRIENDLY_HITS.set(false);
            assertFalse(verdict(owner, spirit, false), "option off");
        } finally {
            DordaLinConfigs.ALLOW_CURSED_SPIRIT_FRIENDLY_HITS.set(saved);
        }
    }

    // Mahito (technique 15 in either slot) may hit dolls and pandas, and the Stevenson screen unless idle
    // transfiguration (skill 1505) is running.
    @Test
    void mahitoHitsDollsPandasAndScreens() {
        ServerPlayer mahito = TestSupport.player("mx5mahito");
        mahito.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCurseTechnique2 = 15;
        Entity screen = mob(JujutsucraftModEntities.STEVENSON_SCREEN.get(), null, false);
        assertTrue(verdict(mahito, mob(JujutsucraftModEntities.DOLL_1.get(), null, false), false));
        assertTrue(verdict(mahito, mob(JujutsucraftModEntities.PANDA_NORMAL.get(), null, false), false));
        assertTrue(verdict(mahito, screen, false));
        mahito.getPersistentData().m_128347_("skill", 1505);
        assertFalse(verdict(mahito, screen, false), "idle transfiguration running");
        assertEquals(false, verdict(TestSupport.player("mx5notmahito"), mob(JujutsucraftModEntities.DOLL_1.get(), null, false), false));
    }
}
