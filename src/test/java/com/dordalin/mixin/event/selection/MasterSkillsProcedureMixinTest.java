/*
 * Tests that the master reverse-cursed-technique item grants the mod's RCT advancements one step
 * per use, by calling the mixin's two injectors directly. use() replays one execute call: the
 * cancellable head check runs first, and the award step runs only when it did not cancel. Progress
 * is read back through the server's advancement manager. Players and config are shared across
 * tests, so any config change is restored in a finally block.
 */
package com.dordalin.mixin.event.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The master RCT item (MasterSkillsProcedure) grants the mod's RCT steps one per item. */
class MasterSkillsProcedureMixinTest {
    private static final Class<?> MIXIN = MasterSkillsProcedureMixin.class;

    /** HEAD, then (when not cancelled) the host body and TAIL, as one call of MasterSkillsProcedure.execute. */
    private static boolean use(ServerPlayer player, ItemStack stack) {
        // One array feeds both injectors, so the head check and the award step see the same player
        // and stack, and a shrink made by the award step shows in the caller's stack count.
        Object[] args = {player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, stack};
        // A cancelled head stands for the host body and the award step being skipped, so the award
        // injector is not called then; the caller asserts on this flag.
        boolean cancelled = TestSupport.inject(MIXIN, "jjaddon$blockHostRctMasterItemForCursedSpirit", args).isCancelled();
        if (!cancelled) TestSupport.inject(MIXIN, "jjaddon$awardAddonRctAdvancements", args);
        return cancelled;
    }

    /**
     * Takes a namespace so the same lookup serves the mod's steps and the jujutsucraft
     * advancements granted further down.
     */
    private static Advancement adv(String ns, String path) {
        return TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
    }

    private static boolean has(ServerPlayer player, String path) {
        return player.m_8960_().m_135996_(adv("dordalin", path)).m_8193_();
    }

    /**
     * The count is set after construction so the tests can tell from the stack size whether a use
     * consumed an item.
     */
    private static ItemStack master(int count) {
        ItemStack stack = new ItemStack(JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get());
        stack.m_41764_(count);
        return stack;
    }

    // Each master item grants the next missing step (output, brain destruction, brain regeneration, auto) and is
    // used up; with the host's RCT II the grant replaces the host's own handling.
    @Test
    void masterItemGrantsTheNextRctStep() {
        ServerPlayer player = TestSupport.player("mx2skills");
        ItemStack stack = master(2);
        assertFalse(use(player, stack));
        assertTrue(has(player, "rct_output"));
        assertEquals(1, stack.m_41613_());
        assertFalse(use(player, stack));
        assertTrue(has(player, "rct_brain_destruction"));
        assertTrue(stack.m_41619_());

        // Holding the host's first two RCT advancements changes the award path: from here a grant
        // cancels, so the host's own handling is skipped, yet the item is still used up.
        player.m_8960_().m_135988_(adv("jujutsucraft", "reverse_cursed_technique_1"), "reverse_cursed_technique_1");
        player.m_8960_().m_135988_(adv("jujutsucraft", "reverse_cursed_technique_2"), "reverse_cursed_technique_2");
        stack = master(1);
        assertTrue(use(player, stack), "the host's handling is skipped");
        assertTrue(has(player, "rct_brain_regeneration"));
        assertTrue(stack.m_41619_());
        assertTrue(use(player, master(1)));
        assertTrue(has(player, "rct_auto"));

        // With all four steps held there is nothing left to grant, so nothing is cancelled and the
        // stack keeps its one item; a nail is ignored the same way.
        stack = master(1);
        assertFalse(use(player, stack), "nothing left to grant");
        assertEquals(1, stack.m_41613_());
        ItemStack other = new ItemStack(JujutsucraftModItems.NAIL.get());
        assertFalse(use(player, other));
        assertEquals(1, other.m_41613_());
    }

    // A cursed spirit is refused with a message; a disabled step stops the chain and keeps the item.
    @Test
    void masterItemRefusals() {
        ServerPlayer spirit = TestSupport.player("mx2curse");
        // With the CursedSpirit flag set, the head check cancels and sends the refusal before any
        // grant, so neither the count nor the first step changes.
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        ItemStack stack = master(1);
        int before = spirit.standInMessages().size();
        assertTrue(use(spirit, stack));
        assertEquals("You can't use that now.", spirit.standInMessages().get(before).getString());
        assertEquals(1, stack.m_41613_());
        assertFalse(has(spirit, "rct_output"));

        ServerPlayer player = TestSupport.player("mx2off");
        // The same one-item stack is reused; with output disabled the chain stops at its first
        // step.
        boolean saved = DordaLinConfigs.ENABLE_RCT_OUTPUT.get();
        DordaLinConfigs.ENABLE_RCT_OUTPUT.set(false);
        try {
            assertFalse(use(player, stack));
            assertFalse(has(player, "rct_output"));
            assertFalse(has(player, "rct_brain_destruction"), "later steps wait for the disabled one");
            assertEquals(1, stack.m_41613_());
        } finally {
            DordaLinConfigs.ENABLE_RCT_OUTPUT.set(saved);
        }
    }
}
