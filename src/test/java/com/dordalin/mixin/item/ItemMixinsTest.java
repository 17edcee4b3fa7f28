/*
 * Tests the mod's item mixins by calling their injectors and redirects directly on test players.
 * The cases are: Sukuna finger food under the Itadori-only option and the revive game rule, the
 * copied-technique stack kept by Yuta's sword, the physical-gifted master item, Nyoi staff block
 * use, and the recommendation item's special-grade stages. Shared server state (config values, the
 * ENABLE_REVIVE rule, downed flags) is changed inside try blocks and reset in finally. For most
 * hooks, a cancelled callback shows that the mixin took over from the host's behaviour.
 */
package com.dordalin.mixin.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.item.food.SukunaFingerFoodEatenProcedureMixin;
import com.dordalin.mixin.item.inventory.SwordOkkotsuYutaToolInInventoryTickProcedureMixin;
import com.dordalin.mixin.item.mastery.ItemMasterPhysicalGiftedItemMixin;
import com.dordalin.mixin.item.recommendation.Recommendation1RightClickedInAirProcedureMixin;
import com.dordalin.mixin.item.staff.NyoiStaffItemMixin;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Items: Sukuna finger food, Yuta's sword, mastery item, Nyoi staff and the recommendation item. */
class ItemMixinsTest {

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Returns whether the injector cancelled the host's eating procedure, which means it took over
     * the death or downed handling itself.
     */
    private static boolean eatFinger(Entity e) {
        return TestSupport.inject(SukunaFingerFoodEatenProcedureMixin.class, "jja$applyAddonDeathFlowForSukunaAndFushiguro",
                level(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e).isCancelled();
    }

    /**
     * Finds the advancement on the server by namespace and path and reports whether this player's
     * progress on it is done.
     */
    private static boolean done(ServerPlayer p, String namespace, String path) {
        Advancement adv = TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(namespace, path));
        return p.m_8960_().m_135996_(adv).m_8193_();
    }

    // Sukuna finger food: with the Itadori-only option, Sukuna or Fushiguro eating a finger is downed or dies.
    @Test
    void sukunaFingerDownsOrKillsSukunaAndFushiguro() {
        // Saved before the try block so the finally block can put back whatever value the shared
        // config held.
        boolean saved = DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.get();
        ServerPlayer itadori = TestSupport.player("mx5itadori");
        ServerPlayer sukuna = TestSupport.player("mx5sukuna");
        ServerPlayer megumi = TestSupport.player("mx5megumi");
        // Itadori and Sukuna are set through the first technique (21 and 1) and Fushiguro through
        // the second (6), so both technique fields reach the check.
        vars(itadori).PlayerCurseTechnique = 21;
        vars(sukuna).PlayerCurseTechnique = 1;
        vars(megumi).PlayerCurseTechnique2 = 6;
        try {
            DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.set(false);
            // With the option off, the injector cancels nothing, even for Sukuna.
            assertFalse(eatFinger(sukuna), "option off");
            DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.set(true);
            assertFalse(eatFinger(itadori));
            assertTrue(eatFinger(sukuna));
            // The revive rule is still off here, so the eater is killed outright.
            assertFalse(sukuna.m_6084_(), "revive off: dies");
            // With the revive rule on, the next eater ends up downed but alive; the finally block
            // turns the rule off again and clears the downed flag.
            TestSupport.server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(true, TestSupport.server());
            assertTrue(eatFinger(megumi));
            assertTrue(megumi.m_6084_() && ReviveService.isDowned(megumi), "revive on: downed");
        } finally {
            TestSupport.server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(false, TestSupport.server());
            DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.set(saved);
            ReviveService.setDowned(megumi, false);
        }
    }

    // Sukuna finger food: with revive on but no revive left, the kill branch is taken.
    @Test
    void sukunaFingerKillsWhenNoReviveIsLeft() {
        boolean saved = DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.get();
        ServerPlayer sukuna = TestSupport.player("mx5noRevive");
        vars(sukuna).PlayerCurseTechnique = 1;
        // Zero remaining revives sends the player down the kill branch even though the rule is on,
        // so they end neither alive nor downed.
        ReviveService.setReviveRemaining(sukuna, 0);
        try {
            DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.set(true);
            TestSupport.server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(true, TestSupport.server());
            assertTrue(eatFinger(sukuna));
            assertFalse(sukuna.m_6084_() || ReviveService.isDowned(sukuna));
        } finally {
            TestSupport.server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(false, TestSupport.server());
            DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.set(saved);
        }
    }

    // Yuta's sword: its tick keeps the copied-technique stack until skill_curseis_lifted; other stacks shrink.
    @Test
    void yutasSwordKeepsCopiedTechniqueUntilCurseLifted() {
        ServerPlayer p = TestSupport.player("mx5yuta");
        Class<?> mixin = SwordOkkotsuYutaToolInInventoryTickProcedureMixin.class;
        ItemStack copied = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get(), 3);
        ItemStack nails = new ItemStack(JujutsucraftModItems.NAIL.get(), 3);
        // The head injector opens the tick for this player and stack, and the paired return
        // injector in the finally block closes it; the shrink redirect is only checked between the
        // two.
        TestSupport.inject(mixin, "onExecuteHead", level(), p, copied);
        try {
            // Before skill_curseis_lifted is held, a shrink of 2 on the copied stack is ignored
            // (it stays at 3), while the nail stack shrinks normally from 3 to 1.
            TestSupport.invoke(mixin, "redirectShrink", copied, 2);
            assertEquals(3, copied.m_41613_(), "curse not lifted");
            TestSupport.invoke(mixin, "redirectShrink", nails, 2);
            assertEquals(1, nails.m_41613_());
            // Once the advancement is granted, shrinking the copied stack works: 3 minus 1 leaves
            // 2.
            DomainTestSupport.grant(p, "jujutsucraft", "skill_curseis_lifted");
            TestSupport.invoke(mixin, "redirectShrink", copied, 1);
            assertEquals(2, copied.m_41613_());
        } finally {
            TestSupport.inject(mixin, "onExecuteReturn", level(), p, copied);
        }
    }

    // Mastery items: using the physical-gifted master item makes the player Maki (technique -1, no second technique).
    @Test
    void physicalGiftedMasterItemMakesMaki() {
        ServerPlayer p = TestSupport.player("mx5maki");
        // All three fields start from non-Maki values so the test can show each one reset: first
        // technique to -1, second to 0, flag off.
        vars(p).PlayerCurseTechnique = 2;
        vars(p).PlayerCurseTechnique2 = 5;
        vars(p).SecondTechnique = true;
        // The returnable injector gets null as its return value; only the changes to the player
        // variables are asserted.
        TestSupport.injectReturnable(ItemMasterPhysicalGiftedItemMixin.class, "jjaddon$setMakiTechniqueOnUse", null, level(), p, InteractionHand.MAIN_HAND);
        assertEquals(-1.0, vars(p).PlayerCurseTechnique);
        assertEquals(0.0, vars(p).PlayerCurseTechnique2);
        assertFalse(vars(p).SecondTechnique);
    }

    // Nyoi staff: only Kashimo (technique 7) may use it on a block; anyone else gets PASS.
    @Test
    void nyoiStaffOnBlocksIsKashimoOnly() {
        ServerPlayer p = TestSupport.player("mx5nyoi");
        // The context targets block 0,63,0 from its top face; the hook decides on the player's
        // second technique.
        UseOnContext ctx = new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false));
        String hook = "dordalin$onlyKashimoCanPlace";
        // Starting from SUCCESS, the hook cancels with PASS for a player without technique 7;
        // after the second technique is set to 7 it leaves the result alone.
        CallbackInfoReturnable<InteractionResult> cir = TestSupport.injectReturnable(NyoiStaffItemMixin.class, hook, InteractionResult.SUCCESS, ctx);
        assertTrue(cir.isCancelled());
        assertEquals(InteractionResult.PASS, cir.getReturnValue());
        vars(p).PlayerCurseTechnique2 = 7;
        assertFalse(TestSupport.injectReturnable(NyoiStaffItemMixin.class, hook, InteractionResult.SUCCESS, ctx).isCancelled());
    }

    // Recommendation item: for a grade 1 and special-grade player it awards the next dordalin special stage (one
    // item used, cooldown); with every stage done it refuses.
    @Test
    void recommendationAwardsTheNextSpecialStage() {
        ServerPlayer p = TestSupport.player("mx5recommend");
        Item item = JujutsucraftModItems.RECOMMENDATION_2.get();
        ItemStack stack = new ItemStack(item, 2);
        Class<?> mixin = Recommendation1RightClickedInAirProcedureMixin.class;
        // Reports whether the onExecute injector cancelled the host's item procedure for the given
        // stack.
        java.util.function.Function<ItemStack, Boolean> use = s -> TestSupport.inject(mixin, "onExecute",
                level(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p, s).isCancelled();
        // Grade 1 alone is refused without cancelling; the special grade must also be held.
        DomainTestSupport.grant(p, "jujutsucraft", "sorcerer_grade_1");
        assertFalse(use.apply(stack), "not special grade");
        DomainTestSupport.grant(p, "jujutsucraft", "sorcerer_grade_special");

        // Stage 2 is granted in advance, so the first use awards stage 1, and the second use skips
        // the done stage 2 and awards stage 3.
        DomainTestSupport.grant(p, "dordalin", "sorcerer_grade_special_2");
        assertTrue(use.apply(stack));
        assertTrue(done(p, "dordalin", "sorcerer_grade_special_1"));
        // Each award uses one item (2 to 1) and puts the item on the player's cooldown.
        assertEquals(1, stack.m_41613_());
        assertTrue(p.m_36335_().m_41519_(item));
        assertTrue(use.apply(stack));
        assertTrue(done(p, "dordalin", "sorcerer_grade_special_3"), "done stages are skipped");
        // With stages 1 to 5 all held there is no next stage: the injector still cancels, sends
        // the refusal, and leaves the new stack at one item.
        for (int i = 4; i <= 5; i++) DomainTestSupport.grant(p, "dordalin", "sorcerer_grade_special_" + i);
        ItemStack last = new ItemStack(item);
        // The message index starts from the size before use, so earlier messages to this player do
        // not affect the check.
        int before = p.standInMessages().size();
        assertTrue(use.apply(last), "every stage done");
        assertEquals("You can't use that now.", p.standInMessages().get(before).getString());
        assertEquals(1, last.m_41613_(), "a refusal uses no item");
    }
}
