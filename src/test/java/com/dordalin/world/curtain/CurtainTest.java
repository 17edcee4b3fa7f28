/*
 * Exercises the curtain: a caster leaves a press flag set in persistent data, server ticks charge
 * it, and then a shell of curtain blocks builds layer by layer around a center that
 * `CurtainSavedData` keeps for the level. `deployCurtain`, `tick`, `isCurtain` and `passes` are
 * shared with `CurtainRulesTest`. The saved data holds one curtain per level, so every test
 * removes it afterwards to leave the next test a clean level. Passing is judged from the block's
 * collision shape for a given entity.
 */
package com.dordalin.world.curtain;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The curtain, charged by holding its key (the press flag the hotkey packet sets) and run by the level ticks. */
class CurtainTest {
    /**
     * Sent through /jja set curtain_radius; the wall and top offsets and the 2 * RADIUS + 6 = 14
     * build ticks are derived from it.
     */
    private static final int RADIUS = 4;

    @AfterEach
    void removeCurtain() {
        CurtainService.removeCurtain(server().m_129783_());
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server().standInTick();
    }

    static void setEnergy(ServerPlayer p, double ce) {
        // If the capability is missing, nothing is written and no error is raised.
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.PlayerCursePower = ce);
    }

    /** Holds the curtain key until the shell is up, as the hotkey packet leaves the press flag set. */
    static ServerPlayer deployCurtain(String name) {
        ServerPlayer caster = player(name);
        type(caster, "/jja set curtain_radius " + RADIUS);
        setEnergy(caster, 1000);
        // The flag is set once and left set, standing for a key held down.
        caster.getPersistentData().m_128379_("jja.curtain_press", true);
        CurtainSavedData data = CurtainSavedData.get(caster.m_9236_());
        // After 59 ticks the curtain is still inactive and the 60th activates it, so exactly 60
        // ticks (3 seconds at 20 per second) of holding are needed.
        for (int i = 0; i < 59; i++) server().standInTick();
        assertFalse(data.isActive(), "3 seconds of holding are needed");
        tick(1);
        assertTrue(data.isActive());
        assertEquals(caster.m_20148_(), data.getCasterUuid());
        assertFalse(caster.m_21023_(DordaLinModMobEffects.CURTAIN.get()), "the shell goes up layer by layer first");
        // With RADIUS 4 this is 14 more ticks before the effect appears.
        tick(2 * RADIUS + 6);
        assertTrue(caster.m_21023_(DordaLinModMobEffects.CURTAIN.get()));
        return caster;
    }

    static boolean isCurtain(BlockPos pos) {
        return server().m_129783_().m_8055_(pos).m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get());
    }

    // Holding the key deploys the shell with the curtain effect; it can't be broken from inside; it comes down at 0 energy.
    @Test
    void chargeDeploysShellUnbreakableInsideRemovedAtZeroEnergy() {
        ServerPlayer caster = deployCurtain("curtain");
        BlockPos center = CurtainSavedData.get(caster.m_9236_()).getCenterPos();
        // The wall is RADIUS blocks out along x and the top is RADIUS blocks up, both on the
        // shell.
        BlockPos wall = center.m_7918_(RADIUS, 0, 0);
        BlockPos top = center.m_7918_(0, RADIUS, 0);
        assertTrue(isCurtain(wall) && isCurtain(top));
        assertFalse(isCurtain(center), "a shell, not a ball");

        // The caster's break attempt from inside fails and the block stays.
        assertFalse(caster.f_8941_.m_9280_(wall));
        assertTrue(isCurtain(wall), "no breaking it from inside");
        ServerPlayer outsider = player("outsider");
        // 30 blocks from the center, well outside a radius of 4.
        outsider.m_6021_(center.m_123341_() + 30, center.m_123342_(), center.m_123343_());
        outsider.f_8941_.m_9280_(wall);
        assertFalse(isCurtain(wall), "from outside the cell opens back to what it replaced");
        // One tick past the fill delay is enough for the opened cell to be filled again.
        tick(CurtainService.DEFERRED_FILL_DELAY_TICKS + 1);
        assertTrue(isCurtain(wall), "and the shell mends itself");

        setEnergy(caster, 0);
        // Zero energy ends the curtain within a single tick, and its blocks are cleared.
        tick(1);
        assertFalse(CurtainSavedData.get(caster.m_9236_()).isActive());
        assertFalse(isCurtain(wall) || isCurtain(top));
    }

    // Only the caster, its own summons and players it doesn't target pass; losing the effect removes the curtain.
    @Test
    void onlyAllowedEntitiesPassAndLosingTheEffectRemovesIt() {
        ServerPlayer caster = deployCurtain("curtain2");
        ServerLevel level = caster.m_284548_();
        BlockPos wall = CurtainSavedData.get(level).getCenterPos().m_7918_(0, 0, RADIUS);
        ServerPlayer visitor = player("visitor");
        Mob wild = JujutsucraftModEntities.SUKUNA.get().m_20615_(level);
        Mob owned = JujutsucraftModEntities.SUKUNA.get().m_20615_(level);
        // Ownership is the caster's UUID stored as a string under OWNER_UUID; the wild mob has
        // none, so it is stopped.
        owned.getPersistentData().m_128359_("OWNER_UUID", caster.m_20148_().toString());

        assertTrue(passes(caster, wall) && passes(visitor, wall) && passes(owned, wall));
        assertFalse(passes(wild, wall));
        // Targeting takes away the visitor's pass.
        type(caster, "/jja set attack_target " + visitor.m_36316_().getName());
        assertFalse(passes(visitor, wall), "a targeted player is kept in");

        caster.m_21195_(DordaLinModMobEffects.CURTAIN.get());
        // One tick after the effect is removed, the curtain is inactive and its blocks are gone.
        tick(1);
        assertFalse(CurtainSavedData.get(level).isActive());
        assertFalse(isCurtain(wall));
    }

    // While one curtain stands in the level, another player's charge is refused and leaves it to its caster.
    @Test
    void secondCasterIsRefusedWhileACurtainStands() {
        ServerPlayer first = deployCurtain("curtain3");
        CurtainSavedData data = CurtainSavedData.get(first.m_9236_());
        BlockPos wall = data.getCenterPos().m_7918_(RADIUS, 0, 0);
        ServerPlayer second = player("curtain4");
        setEnergy(second, 1000);
        second.getPersistentData().m_128379_("jja.curtain_press", true);
        // The 60 ticks match the first caster's charge time, so the second charge would have
        // completed if it were allowed.
        tick(60);
        assertEquals(first.m_20148_(), data.getCasterUuid());
        assertTrue(isCurtain(wall));
        // Removed here rather than in the after-each step so the test can check that the first
        // shell's blocks go.
        CurtainService.removeCurtain(server().m_129783_());
        assertFalse(isCurtain(wall), "the first shell still comes down");
    }

    static boolean passes(Entity entity, BlockPos pos) {
        ServerLevel level = server().m_129783_();
        // Asks the block at pos for its collision shape in this entity's context; an empty shape
        // means the entity can move through.
        return level.m_8055_(pos).m_60734_().m_5939_(level.m_8055_(pos), level, pos, CollisionContext.m_82750_(entity)).m_83281_();
    }
}
