package com.dordalin.system.util;

import static com.dordalin.TestSupport.op;
import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.mixin.event.selection.SelectedProcedureMixin;
import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

/** The per-player data's defaults and the migration of the old barrier talent key, read the way the game reads them. */
class PlayerDataRulesTest {
    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** The barrier, rct, rct_output and prodigy talents of p, as /jja get talent reports them to an operator. */
    private static List<Boolean> talents(ServerPlayer op, ServerPlayer p) {
        return List.of("barrier", "rct", "rct_output", "prodigy").stream()
                .map(kind -> type(op, "/jja get talent " + kind + " " + p.m_36316_().getName()).get(0).endsWith(": true")).toList();
    }

    // Defaults: talents never stored read as barrier, RCT and RCT output on and prodigy off; Maki (technique -1)
    // has none, a cursed spirit keeps only the barrier talent.
    @Test
    void talentDefaults() {
        ServerPlayer op = op(player("dataop"));
        ServerPlayer p = player("datafresh");
        assertEquals(List.of(true, true, true, false), talents(op, p));
        vars(p).PlayerCurseTechnique = -1;
        assertEquals(List.of(false, false, false, false), talents(op, p));
        vars(p).PlayerCurseTechnique = 0;
        p.getPersistentData().m_128379_("CursedSpirit", true);
        assertEquals(List.of(true, false, false, false), talents(op, p));
    }

    // Migration: an old save's innateDeTalent is read while innateBarrierTalent is absent, the new key wins when
    // both are there, and setting the talent writes the new key and drops the old one.
    @Test
    void oldBarrierTalentKeyMigrates() {
        ServerPlayer op = op(player("migrateop"));
        ServerPlayer p = player("migrated");
        CompoundTag saved = new CompoundTag();
        saved.m_128379_("innateDeTalent", false);
        p.getPersistentData().m_128365_("dordalin", saved);
        assertEquals(false, talents(op, p).get(0));
        p.getPersistentData().m_128469_("dordalin").m_128379_("innateBarrierTalent", true);
        assertEquals(true, talents(op, p).get(0));

        type(op, "/jja set talent barrier false " + p.m_36316_().getName());
        CompoundTag now = p.getPersistentData().m_128469_("dordalin");
        assertFalse(now.m_128441_("innateDeTalent"));
        assertEquals(false, talents(op, p).get(0));
    }

    private static void rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        TestSupport.server().m_129900_().m_46170_(key).m_46246_(value, TestSupport.server());
    }

    private static void select(ServerPlayer p, double technique) {
        vars(p).PlayerCurseTechnique = technique;
        TestSupport.inject(SelectedProcedureMixin.class, "jja$applySelectionRandomization", p.m_9236_(), 0.0, 0.0, 0.0, p);
    }

    // Talents on character selection: with the innate talent rules on, a character choice rolls the talents only
    // when the technique changed; Higuruma (27) is granted all of them and prodigy, Maki none.
    @Test
    void innateTalentsRolledOnlyWhenTheTechniqueChanges() {
        List<GameRules.Key<GameRules.BooleanValue>> keys = List.of(DordaLinGameRules.INNATE_BARRIER_TALENT,
                DordaLinGameRules.INNATE_RCT_TALENT, DordaLinGameRules.INNATE_RCT_OUTPUT_TALENT);
        List<Boolean> before = keys.stream().map(k -> TestSupport.server().m_129900_().m_46207_(k)).toList();
        ServerPlayer op = op(player("rollop"));
        ServerPlayer p = player("roll");
        try {
            keys.forEach(k -> rule(k, true));
            select(p, 6);
            PlayerPersistentData.setInnateBarrierTalent(p, false);
            PlayerPersistentData.setInnateRctTalent(p, false);
            PlayerPersistentData.setInnateRctOutputTalent(p, true);
            PlayerPersistentData.setInnateProdigyTalent(p, false);
            select(p, 6);
            assertEquals(List.of(false, false, true, false), talents(op, p), "same technique: kept");
            select(p, 27);
            assertEquals(List.of(true, true, true, true), talents(op, p));
            select(p, -1);
            vars(p).PlayerCurseTechnique = 6;
            assertEquals(List.of(false, false, false, true), talents(op, p));
        } finally {
            for (int i = 0; i < keys.size(); i++) rule(keys.get(i), before.get(i));
        }
    }
}
