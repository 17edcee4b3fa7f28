/*
 * Checks the mixin on the AI's RCT procedure by calling its handlers directly through TestSupport,
 * without running the procedure itself. The release handler is run on a player who has the RCT
 * effect, and the test checks whether the effect survives under different health and auto-RCT
 * settings. The limit and tag handlers read a context pushed at HEAD and popped at RETURN, so the
 * Rika test wraps its reads between the push and pop injectors and then checks that no context is
 * left afterwards.
 */
package com.dordalin.mixin.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The AI's RCT hooks (AIActive2Procedure): auto RCT keeps healing, Rika has no RCT limit. */
class AIActive2ProcedureMixinTest {
    private static final Class<?> MIXIN = AIActive2ProcedureMixin.class;

    /**
     * Runs the HEAD injector that pushes an RCT context for the entity; the limit and tag reads
     * below consult it until the pop injector runs.
     */
    private static void head(ServerLevel level, Entity entity) {
        TestSupport.inject(MIXIN, "jjaddon$pushRctContext", level, 0.0, 0.0, 0.0, entity);
    }

    // With auto RCT on, the key release is skipped until the player is back at full health.
    @Test
    void autoRctKeepsRctUntilFullHealth() {
        ServerPlayer player = TestSupport.player("mx2ai");
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        String release = "jjaddon$blockRctReleaseDuringAutoRct";
        player.m_7292_(new MobEffectInstance(rct, 100));
        // Health 12 is below a player's maximum, so the first release call sees a hurt player and
        // must keep RCT running.
        player.m_21153_(12);
        PlayerPersistentData.setAutoRCT(player, true);
        TestSupport.invoke(MIXIN, release, player);
        assertTrue(player.m_21023_(rct), "hurt: RCT keeps running");
        // At full health the same call lets the release through and the effect is removed.
        player.m_21153_(player.m_21233_());
        TestSupport.invoke(MIXIN, release, player);
        assertFalse(player.m_21023_(rct));

        // Re-adds RCT and lowers health again, so auto RCT being off is the only condition that
        // differs in the third call.
        player.m_7292_(new MobEffectInstance(rct, 100));
        player.m_21153_(12);
        PlayerPersistentData.setAutoRCT(player, false);
        TestSupport.invoke(MIXIN, release, player);
        assertFalse(player.m_21023_(rct), "auto RCT off: released");
    }

    // Rika reads no RCT limit and counts as able to use RCT; other entities read their stored values.
    @Test
    void rikaIgnoresTheRctLimit() {
        ServerLevel level = TestSupport.server().m_129783_();
        Entity rika = JujutsucraftModEntities.RIKA.get().m_20615_(level);
        Entity rika2 = JujutsucraftModEntities.RIKA_2.get().m_20615_(level);
        CompoundTag data = new CompoundTag();
        // A stored limit of 5 and count of 3 let the assertions tell a rewritten read (-1) apart
        // from the raw value.
        data.m_128347_("cnt_reverse_lim", 5);
        data.m_128347_("cnt_rct", 3);
        String limit = "jjaddon$ignoreRctLimitForRika";
        TagKey<?> rct = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "can_use_reverse_cursed_technique"));
        try {
            head(level, rika);
            // With Rika's context, cnt_reverse_lim reads -1 instead of 5 while cnt_rct still reads
            // its stored 3, so only the limit key is rewritten.
            assertEquals(-1.0, TestSupport.invoke(MIXIN, limit, data, "cnt_reverse_lim"));
            assertEquals(3.0, TestSupport.invoke(MIXIN, limit, data, "cnt_rct"));
            assertEquals(true, TestSupport.invoke(MIXIN, "jjaddon$extendRctTagCheck", rika.m_6095_(), rct));
            // With the second form pushed, the limit reads its stored 5.
            head(level, rika2);
            assertEquals(5.0, TestSupport.invoke(MIXIN, limit, data, "cnt_reverse_lim"), "only Rika, not her second form");
        } finally {
            // The pop runs in finally so that a failed assertion cannot leave a context behind on
            // the shared server.
            TestSupport.inject(MIXIN, "jjaddon$popRctContext", level, 0.0, 0.0, 0.0, rika);
        }
        assertEquals(5.0, TestSupport.invoke(MIXIN, limit, data, "cnt_reverse_lim"), "no context after RETURN");
    }
}
