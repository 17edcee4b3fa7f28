package com.dordalin.mixin.event.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.effect.EffectCharactorProcedureMixin;
import com.dordalin.mixin.network.key.SelectTechniqueButtonMessageMixin;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.HashMap;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The character selection item and menu, the host's selection checks, and copied techniques handed over. */
class TechniqueSelectionMixinsTest {
    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static ServerPlayer player(String prefix, double technique) {
        ServerPlayer p = TestSupport.player(prefix);
        vars(p).PlayerCurseTechnique = technique;
        return p;
    }

    private static CallbackInfo at(Class<?> mixin, String injector, ServerPlayer p) {
        return TestSupport.inject(mixin, injector, level(), 0.0, 0.0, 0.0, p);
    }

    /** A player whose talent stats the selection hook resets (all talent rules are off by default). */
    private static ServerPlayer rolled(String prefix, double technique) {
        ServerPlayer p = player(prefix, technique);
        PlayerPersistentData.setCeEfficiency(p, 1.7);
        return p;
    }

    // Selection item, forced random: with the host's forced random option, right-clicking the selection item gives
    // a random character and the selection hooks run instead of the host's item; otherwise (or in creative) the host's.
    @Test
    void selectionItemForcesARandomCharacter() {
        String hook = "replaceForcedRandomSelectionWithCharacterProcedures";
        ServerPlayer p = rolled("mx4force", 6);
        assertFalse(at(ChangeCursedTechniqueRightClickedInAirProcedureMixin.class, hook, p).isCancelled());
        JujutsucraftConfig.forceRandomCursedTechnique.set(true);
        try {
            assertTrue(at(ChangeCursedTechniqueRightClickedInAirProcedureMixin.class, hook, p).isCancelled());
            assertNotEquals(6, vars(p).PlayerCurseTechnique);
            assertEquals(1.0, PlayerPersistentData.getCeEfficiency(p));
            p.f_8941_.m_143473_(net.minecraft.world.level.GameType.CREATIVE);
            assertFalse(at(ChangeCursedTechniqueRightClickedInAirProcedureMixin.class, hook, p).isCancelled());
        } finally {
            JujutsucraftConfig.forceRandomCursedTechnique.set(false);
        }
    }

    // Selection menu, covers the host's SelectedProcedure and the menu's button message: a chosen character runs the
    // selection hooks; the menu's random button draws a character of the ticked sides instead of the host's button
    // and notifies only on a change; other buttons notify when the host changed the technique.
    @Test
    void selectionMenuRunsTheSelectionHooks() {
        ServerPlayer chosen = rolled("mx4selected", 6);
        at(SelectedProcedureMixin.class, "jja$applySelectionRandomization", chosen);
        assertEquals(1.0, PlayerPersistentData.getCeEfficiency(chosen));

        Class<?> menu = SelectTechniqueButtonMessageMixin.class;
        ServerPlayer p = rolled("mx4menu", 6);
        HashMap<String, Object> text = new HashMap<>();
        text.put("checkboxin:curse_user", "true");
        text.put("mx4", "kept");
        CallbackInfo ci = TestSupport.inject(menu, "beforeHandleButtonAction", p, 0, 0, 0, 0, text);
        assertTrue(ci.isCancelled());
        assertNotEquals(6, vars(p).PlayerCurseTechnique);
        assertEquals(1, vars(p).PlayerProfession);
        assertEquals("kept", SelectTechniqueMenu.guistate.remove("mx4"));
        assertEquals(1.0, PlayerPersistentData.getCeEfficiency(p));

        PlayerPersistentData.setCeEfficiency(p, 1.7);
        assertFalse(TestSupport.inject(menu, "beforeHandleButtonAction", p, 3, 0, 0, 0, text).isCancelled());
        TestSupport.inject(menu, "afterHandleButtonAction", p, 3, 0, 0, 0, text);
        assertEquals(1.7, PlayerPersistentData.getCeEfficiency(p), "unchanged technique");
        TestSupport.inject(menu, "beforeHandleButtonAction", p, 3, 0, 0, 0, text);
        vars(p).PlayerCurseTechnique = 34;
        TestSupport.inject(menu, "afterHandleButtonAction", p, 3, 0, 0, 0, text);
        assertEquals(1.0, PlayerPersistentData.getCeEfficiency(p));
    }

    // Selection check: a Gojo without Six Eyes has Purple (technique 2, selection 15) skipped; others keep it.
    @Test
    void purpleSkippedForGojoWithoutSixEyes() {
        String hook = "jja$hidePurpleSelectionForNoSixEyesGojo";
        ServerPlayer gojo = player("mx4purple", 2);
        var cir = TestSupport.injectReturnable(ChangeTechniqueTestProcedureMixin.class, hook, false, level(), 0.0, 0.0, 0.0, gojo, 2.0, 15.0);
        assertTrue(cir.isCancelled());
        assertEquals(true, cir.getReturnValue());
        assertFalse(TestSupport.injectReturnable(ChangeTechniqueTestProcedureMixin.class, hook, false, level(), 0.0, 0.0, 0.0, gojo, 2.0, 14.0).isCancelled());
        vars(gojo).FlagSixEyes = true;
        assertFalse(TestSupport.injectReturnable(ChangeTechniqueTestProcedureMixin.class, hook, false, level(), 0.0, 0.0, 0.0, gojo, 2.0, 15.0).isCancelled());
    }

    static final class RecordingCommands extends Commands {
        RecordingCommands() { super(CommandSelection.DEDICATED); }

        @Override
        public int m_230957_(CommandSourceStack source, String command) { return command.contains("fail") ? 0 : 1; }
    }

    // Geto's spirit selection, Test2Procedure: while Z is held the summon name override stands for the selected
    // spirit (a listed "Name ×3" matches "Name"), and is dropped once Z is released; a spirit released by a successful
    // teleport of its owner is enhanced and its extra health charged (20 HP summoner x Strength 10 / 5 = 40 over 20).
    @Test
    void getoSpiritSelectionAndRelease() {
        String equalsHook = "dordalin$matchCursedSpiritBaseName";
        ServerPlayer geto = player("mx4geto", 18);
        geto.getPersistentData().m_128359_("JJA_GETO_SUMMON_NAME_OVERRIDE", "Dagon");
        geto.getPersistentData().m_128379_("PRESS_Z", true);
        assertEquals(true, TestSupport.invoke(Test2ProcedureMixin.class, equalsHook, "Nue", "Dagon ×3", level(), 0.0, 0.0, 0.0, geto));
        assertEquals(false, TestSupport.invoke(Test2ProcedureMixin.class, equalsHook, "Nue", "Nue", level(), 0.0, 0.0, 0.0, geto));
        geto.getPersistentData().m_128379_("PRESS_Z", false);
        assertEquals(true, TestSupport.invoke(Test2ProcedureMixin.class, equalsHook, "Nue", "Nue", level(), 0.0, 0.0, 0.0, geto));
        assertFalse(geto.getPersistentData().m_128441_("JJA_GETO_SUMMON_NAME_OVERRIDE"));

        LivingEntity spirit = (LivingEntity) JujutsucraftModEntities.SEA_SERPENT_MINI.get().m_20615_(level());
        spirit.m_6034_(5000.5, 64, 5000.5);
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        spirit.getPersistentData().m_128359_("OWNER_UUID", geto.m_20149_());
        level().m_7967_(spirit);
        double base = spirit.m_21051_(Attributes.f_22276_).m_22115_();
        geto.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1000, 9));
        PlayerPersistentData.setSummonEnhancementEnabled(geto, true);
        String tpHook = "dordalin$applyGetoReleaseEnhancementAndCost";
        Commands commands = new RecordingCommands();
        String tp = "execute in minecraft:overworld run tp @s 5000.5 64 5000.5";
        assertEquals(0, TestSupport.invoke(Test2ProcedureMixin.class, tpHook, commands, geto.m_20203_(), tp + " fail", level(), 0.0, 0.0, 0.0, geto));
        assertEquals(0, vars(geto).PlayerCursePowerChange);
        assertEquals(1, TestSupport.invoke(Test2ProcedureMixin.class, tpHook, commands, geto.m_20203_(), tp, level(), 0.0, 0.0, 0.0, geto));
        assertEquals(2 * base, spirit.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(-base, vars(geto).PlayerCursePowerChange);
        spirit.m_146870_();
    }

    // Copied technique handed over: copies of one technique are capped at 10 (5 offered with 7 held gives 3), and
    // each stack's cooldown cost is reduced once, by Six Eyes (x 0.1) and CE efficiency (/ 2), keeping its base.
    @Test
    void copiedTechniquesCappedAndReducedOnce() {
        String hook = "jjaddon$applyCopyCostReduction";
        ServerPlayer p = player("mx4copies", 5);
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), 1000, 0));
        PlayerPersistentData.setCeEfficiency(p, 2.0);
        TestSupport.invoke(EffectCharactorProcedureMixin.class, hook, p, copies(7, 105, 200));
        ItemStack offered = copies(5, 105, 200);
        TestSupport.invoke(EffectCharactorProcedureMixin.class, hook, p, offered);
        assertEquals(10, countCopies(p, 105));
        assertEquals(10, offered.m_41784_().m_128459_("COOLDOWN_TICKS"));
        assertEquals(200, offered.m_41784_().m_128459_("COOLDOWN_TICKS_BASE"));
        TestSupport.invoke(EffectCharactorProcedureMixin.class, hook, p, copies(1, 105, 200));
        assertEquals(10, countCopies(p, 105), "at the cap");
        ItemStack again = copies(1, 106, 200);
        again.m_41784_().m_128379_("JJADDON_COST_ADJUSTED", true);
        TestSupport.invoke(EffectCharactorProcedureMixin.class, hook, p, again);
        assertEquals(1, countCopies(p, 106));
        assertEquals(200, again.m_41784_().m_128459_("COOLDOWN_TICKS"), "already reduced");
    }

    private static ItemStack copies(int count, double skill, double cooldown) {
        ItemStack s = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get(), count);
        s.m_41784_().m_128347_("skill", skill);
        s.m_41784_().m_128347_("COOLDOWN_TICKS", cooldown);
        return s;
    }

    private static int countCopies(Player p, double skill) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()
                    && s.m_41784_().m_128459_("skill") == skill) n += s.m_41613_();
        }
        return n;
    }
}
