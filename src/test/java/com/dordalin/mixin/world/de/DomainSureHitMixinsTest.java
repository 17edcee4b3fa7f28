/*
 * Calls the sure-hit, confirm-domain, barrier-collision and barrier-block mixin handlers directly
 * through TestSupport's inject, injectReturnable and invoke helpers, using the overworld from
 * DomainTestSupport, and checks what each handler decides. The sureHit helper turns a HEAD
 * callback into three outcomes: null leaves the decision to the host procedure, and true or false
 * is the result the mixin forces. Each test builds state step by step, by granting the
 * de_selective_surehit advancement, writing AttackTargetSavedData entries, setting persistent-data
 * flags and placing blocks, and it asks the handler again after each change. Because each answer
 * depends on the state written before it, the order of steps inside a test matters.
 */
package com.dordalin.mixin.world.de;

import static com.dordalin.TestSupport.inject;
import static com.dordalin.TestSupport.injectReturnable;
import static com.dordalin.TestSupport.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.ai.AIShikigamiDhruvLakdawallaProcedureMixin;
import com.dordalin.mixin.block.InBarrierBlockMixin;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import net.mcreator.jujutsucraft.block.InBarrierBlock;
import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwrodDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIShikigamiDhruvLakdawallaProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sure-hit rules and selective targets (LogicAttackDomainProcedureMixin), Dhruv barriers and their collisions. */
class DomainSureHitMixinsTest {
    /**
     * The mixin class whose jja$deSurehitExemption handler is called by every sureHit call.
     */
    private static final Class<?> SURE_HIT = LogicAttackDomainProcedureMixin.class;

    /**
     * Handlers, block placement and AttackTargetSavedData lookups all take the world from here.
     */
    private static ServerLevel level() {
        return DomainTestSupport.overworld();
    }

    /** Mixin's answer at HEAD: null when the host procedure decides, otherwise the forced result. */
    private static Boolean sureHit(Entity attacker, Entity target) {
        // Boolean.TRUE is the value the callback starts with, as if the host's own result were a
        // hit, so the mixin has to cancel the callback to force any answer.
        CallbackInfoReturnable<Boolean> cir = injectReturnable(SURE_HIT, "jja$deSurehitExemption", Boolean.TRUE, level(), attacker, target);
        // Only a cancelled callback counts as a forced result, so a mixin that leaves the initial
        // TRUE in place reads as null and not as a forced hit.
        return cir.isCancelled() ? cir.getReturnValue() : null;
    }

    // A caster with selective sure-hit only hits the players on their list, and no non-player on their side.
    @Test
    void selectiveSureHitSparesUnlistedPlayersAndAllies() {
        ServerPlayer caster = DomainTestSupport.player("dsc");
        ServerPlayer victim = DomainTestSupport.player("dsv");
        victim.m_6034_(caster.m_20185_() + 3, 64, 0.5);
        LivingEntity shikigami = DomainTestSupport.mob(caster.m_20185_() + 1, 64, 0.5);
        // Storing the caster's UUID string under OWNER_UUID is what makes the shikigami's attacks
        // count as the caster's, and it is also why the caster's own sure-hit spares this mob in
        // the last assertion.
        shikigami.getPersistentData().m_128359_("OWNER_UUID", caster.m_20149_());
        LivingEntity hostile = DomainTestSupport.mob(caster.m_20185_() + 4, 64, 0.5);
        LivingEntity ally = DomainTestSupport.mob(caster.m_20185_() + 5, 64, 0.5);
        // Giving both ally and caster friend_num 7 marks them as one side, while hostile has no
        // friend_num at all.
        ally.getPersistentData().m_128347_("friend_num", 7);
        caster.getPersistentData().m_128347_("friend_num", 7);

        assertEquals(null, sureHit(caster, victim));                 // without the advancement the host decides
        DomainTestSupport.grant(caster, "dordalin", "de_selective_surehit");
        assertEquals(false, sureHit(caster, victim));
        assertEquals(false, sureHit(shikigami, victim));             // attacks of the caster's shikigami count as theirs
        // Listing victim under the caster's UUID lifts the block for the caster, and the shikigami
        // check that follows shows that the list is looked up through the owner and not through
        // the attacking mob.
        AttackTargetSavedData.get(level()).set(caster.m_20148_(), victim.m_20148_(), true);
        assertEquals(null, sureHit(caster, victim));
        assertEquals(null, sureHit(shikigami, victim));

        // hostile is not a player, is not owned and has no matching friend_num, so the selective
        // rule does not apply and the host decides.
        assertEquals(null, sureHit(caster, hostile));
        assertEquals(false, sureHit(caster, ally));                  // same friend_num
        assertEquals(false, sureHit(caster, shikigami));             // owned
    }

    // The guards ahead of the selective rule (gifted, barrier blocks, Mahoraga, clashing overlaps).
    @Test
    void sureHitGuards() {
        // Only x is taken from a fresh player, and each scenario below uses its own third
        // coordinate (10, 30, 50, 70).
        double x = DomainTestSupport.player("dsg").m_20185_();
        // A fully gifted body is only hit by Sukuna's shrine (skill 105/106) auto attack.
        LivingEntity gifted = DomainTestSupport.mob(x, 64, 10);
        DomainTestSupport.effect(gifted, JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 4);
        LivingEntity sukuna = DomainTestSupport.mob(x + 2, 64, 10);
        // Before any shrine conditions are set, the hook forces a miss on the gifted target.
        assertEquals(false, sureHit(sukuna, gifted));
        // The DOMAIN_EXPANSION effect, DomainAttack true and skill 105 are all set before the next
        // check, and with all three in place the gifted exemption gives way to the host.
        DomainTestSupport.effect(sukuna, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 0);
        sukuna.getPersistentData().m_128379_("DomainAttack", true);
        sukuna.getPersistentData().m_128347_("skill", 105);
        assertEquals(null, sureHit(sukuna, gifted));

        // An open barrier's auto attack misses a target standing in a barrier block.
        LivingEntity open = DomainTestSupport.mob(x, 64, 30);
        DomainTestSupport.effect(open, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1);
        open.getPersistentData().m_128379_("DomainAttack", true);
        LivingEntity sheltered = DomainTestSupport.mob(x + 6, 64, 30);
        // With no barrier block at the target's position yet, the host decides.
        assertEquals(null, sureHit(open, sheltered));
        // A plain block carrying the jujutsucraft:barrier tag is enough to make the hook force a
        // miss, as the next assertion shows.
        Block barrier = new Block(BlockBehaviour.Properties.m_284310_())
                .addTag(BlockTags.create(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier")));
        level().m_7731_(sheltered.m_20183_(), barrier.m_49966_(), 3);
        assertEquals(false, sureHit(open, sheltered));

        // Mahoraga always hits a domain of another (or no) team.
        Entity mahoraga = DomainTestSupport.spawn(EightHandledSwrodDivergentSilaDivineGeneralMahoragaEntity::new, x, 64, 50);
        DomainExpansionEntityEntity domain = DomainTestSupport.spawn(DomainExpansionEntityEntity::new, x + 3, 64, 50);
        // Neither entity carries friend_num here, and the hook forces Mahoraga's hit on the domain
        // entity.
        assertEquals(true, sureHit(mahoraga, domain));
        // A matching friend_num of 3 puts both entities on one team, so the forced hit is dropped.
        mahoraga.getPersistentData().m_128347_("friend_num", 3);
        domain.getPersistentData().m_128347_("friend_num", 3);
        assertEquals(null, sureHit(mahoraga, domain));

        // In a clash, auto attacks spare a target inside both clashing domains.
        LivingEntity a = clashing(x, 70);
        LivingEntity b = clashing(x + 14, 70);
        // With Range 20 (radius 10) and the two casters 14 apart in the first coordinate, between
        // sits 7 from each and so lies within both radii.
        LivingEntity between = DomainTestSupport.mob(x + 7, 64, 70);
        assertEquals(false, sureHit(a, between));
        b.getPersistentData().m_128379_("Cover", true);              // b's barrier holds: no clash on its side
        assertEquals(null, sureHit(a, between));

        // The confirm-domain hook keeps the host's brain-damage threshold.
        assertEquals(2, invoke(LogicConfilmDomainProcedureMixin.class, "jja$brainDamageAmpThreshold", 2));
    }

    /**
     * Builds a caster in the state a clash scenario needs: DOMAIN_EXPANSION at amplifier 0,
     * DomainAttack and Failed both true, and Range 20.
     */
    private static LivingEntity clashing(double x, double z) {
        LivingEntity e = DomainTestSupport.mob(x, 64, z);
        DomainTestSupport.effect(e, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 0);
        CompoundTag t = e.getPersistentData();
        t.m_128379_("DomainAttack", true);
        t.m_128379_("Failed", true);
        t.m_128347_("Range", 20);                                    // radius 10
        return e;
    }

    // Dhruv barriers: AIShikigamiDhruvLakdawallaProcedureMixin marks them, DomainEntityCollidesInTheBlockProcedureMixin lets only
    // listed players collide, InBarrierBlockMixin hides them and removes them when they expire.
    @Test
    void dhruvBarrierMarkedFilteredAndExpired() {
        ServerPlayer owner = DomainTestSupport.player("ddo");
        ServerPlayer other = DomainTestSupport.player("ddp");
        BlockPos pos = BlockPos.m_274561_(owner.m_20185_(), 70, 5);
        InBarrierBlock host = new InBarrierBlock();
        BlockState state = host.m_49966_();
        level().m_7731_(pos, state, 3);
        BlockEntity be = level().m_7702_(pos);
        // The host procedure runs first for the owner. The redirect is then called by hand on the
        // same block entity, and it returns that entity's own persistent data marked as a Dhruv
        // barrier.
        AIShikigamiDhruvLakdawallaProcedure.execute(level(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), owner);
        CompoundTag tag = (CompoundTag) invoke(AIShikigamiDhruvLakdawallaProcedureMixin.class, "redirectGetPersistentData", be);
        assertSame(be.getPersistentData(), tag);
        assertTrue(tag.m_128471_("DHRUV_TYPE"));
        // The expiry is the current game time plus 2000 ticks, so a world at time T stores T +
        // 2000.
        assertEquals(level().m_46467_() + 2000, tag.m_128454_("DHRUV_EXPIRE_TICK"));
        // A fresh block entity that the host procedure has not run for comes back unmarked, so the
        // redirect on its own does not mark every in-barrier block entity.
        BlockEntity plain = new BlockEntity(JujutsucraftModBlockEntities.IN_BARRIER.get(), pos, state);
        assertFalse(((CompoundTag) invoke(AIShikigamiDhruvLakdawallaProcedureMixin.class, "redirectGetPersistentData", plain))
                .m_128471_("DHRUV_TYPE"));

        Class<?> collide = DomainEntityCollidesInTheBlockProcedureMixin.class;
        double bx = pos.m_123341_(), by = pos.m_123342_(), bz = pos.m_123343_();
        // Before the owner holds the selective advancement, the other player's collision goes
        // through.
        assertFalse(inject(collide, "jja$enforceSelectiveSureHitTargets", level(), bx, by, bz, other).isCancelled());
        DomainTestSupport.grant(owner, "dordalin", "de_selective_surehit");
        // Once the advancement is granted, the unlisted player's collision is cancelled, while the
        // owner's own collision still passes.
        assertTrue(inject(collide, "jja$enforceSelectiveSureHitTargets", level(), bx, by, bz, other).isCancelled());
        assertFalse(inject(collide, "jja$enforceSelectiveSureHitTargets", level(), bx, by, bz, owner).isCancelled());
        // Listing other under the owner's UUID lets its collision through again.
        AttackTargetSavedData.get(level()).set(owner.m_20148_(), other.m_20148_(), true);
        CallbackInfo listed = inject(collide, "jja$enforceSelectiveSureHitTargets", level(), bx, by, bz, other);
        assertFalse(listed.isCancelled());

        // An empty anonymous subclass gives a concrete instance of the mixin class, so its block
        // methods can be called directly with the host's state.
        InBarrierBlockMixin merged = new InBarrierBlockMixin(BlockBehaviour.Properties.m_284310_()) {};
        assertEquals(RenderShape.INVISIBLE, merged.m_7514_(state));
        merged.m_7892_(state, level(), pos, other);
        merged.m_213897_(state, level(), pos, level().m_213780_());
        assertSame(host, level().m_8055_(pos).m_60734_());             // not yet expired: rescheduled
        // The stored expiry is set to the current game time, so the tick that follows finds the
        // barrier expired.
        tag.m_128356_("DHRUV_EXPIRE_TICK", level().m_46467_());
        merged.m_213897_(state, level(), pos, level().m_213780_());
        // No time passes between writing the expiry and this tick, so an expiry equal to the
        // current game time already counts as expired and the block is removed.
        assertTrue(level().m_8055_(pos).m_60795_());
    }
}
