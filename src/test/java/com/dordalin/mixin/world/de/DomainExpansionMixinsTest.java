/*
 * Exercises the domain-expansion hooks of several mixins by calling their injectors and redirects
 * directly through TestSupport.inject and invoke. Most calls pass the host procedure's arguments
 * (level, x, y, z, entity). State is set up through entity persistent-data keys such as cnt1,
 * cnt2, skill_domain and the x/y/z_pos_doma center, and through mob effects added with
 * DomainTestSupport. Results are read back from that data, from blocks and entities in the shared
 * overworld, from commands recorded by DomainTestSupport.commandsBy, or from fog packets recorded
 * by the network handler.
 */
package com.dordalin.mixin.world.de;

import static com.dordalin.TestSupport.inject;
import static com.dordalin.TestSupport.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.network.DomainFogSyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.util.PlayerPersistentData;

import io.netty.buffer.Unpooled;
import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.entity.EntityWombProfusionEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Domain expansion: battle, effect tick and expiry, collapse guard, open-barrier spawn and blindness, Malevolent Shrine. */
class DomainExpansionMixinsTest {
    /**
     * Every test reads and writes the same overworld, so blocks and entities placed by one test
     * stay there for later ones.
     */
    private static ServerLevel level() {
        return DomainTestSupport.overworld();
    }

    /**
     * Copies the entity's current position into the three domain-center keys that the hooks read
     * as the domain's center.
     */
    private static void center(LivingEntity e) {
        e.getPersistentData().m_128347_("x_pos_doma", e.m_20185_());
        e.getPersistentData().m_128347_("y_pos_doma", e.m_20186_());
        e.getPersistentData().m_128347_("z_pos_doma", e.m_20189_());
    }

    /** The fog values sent to the player, read back from each packet's encoding. */
    private static List<Integer> fogSent(ServerPlayer p) {
        // getSentTo returns every packet sent to the player so far, so the list grows across
        // calls, which the fog assertions depend on. Each DomainFogSyncPacket is encoded again and
        // its first int is read back as the fog value.
        return DordaLinNetworking.PACKETHANDLER.getSentTo(p).stream().filter(m -> m instanceof DomainFogSyncPacket).map(m -> {
            // Each packet gets a fresh buffer, so readInt starts at the first field written.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            DomainFogSyncPacket.encode((DomainFogSyncPacket) m, buf);
            return buf.readInt();
        }).toList();
    }

    // Build (DomainExpansionBattleProcedureMixin): "setblock ~ ~ ~ <block> [mode]" is placed directly; anything else is dispatched.
    @Test
    void battleSetblockFastPath() {
        ServerPlayer p = DomainTestSupport.player("dbt");
        // The real dispatcher and the player's own command source are passed, so any line the fast
        // path does not handle can actually be dispatched.
        Commands commands = TestSupport.server().m_129892_();
        CommandSourceStack source = p.m_20203_();
        BlockPos pos = p.m_20183_();
        Class<?> mixin = DomainExpansionBattleProcedureMixin.class;

        // An empty list from commandsBy shows that the grass block was placed without any command
        // being run, while the call still reports 1.
        assertEquals(List.of(), DomainTestSupport.commandsBy(p,
                () -> assertEquals(1, invoke(mixin, "jja$fastSetblock", commands, source, "setblock ~ ~ ~ minecraft:grass_block"))));
        assertSame(Blocks.f_50440_, level().m_8055_(pos).m_60734_());
        // In keep mode the existing grass is not replaced by leaves, yet the call still returns 1.
        assertEquals(1, invoke(mixin, "jja$fastSetblock", commands, source, "setblock ~ ~ ~ minecraft:oak_leaves keep"));
        assertSame(Blocks.f_50440_, level().m_8055_(pos).m_60734_());
        // Destroy mode with air clears the block at the player's position.
        assertEquals(1, invoke(mixin, "jja$fastSetblock", commands, source, "setblock ~ ~ ~ minecraft:air destroy"));
        assertTrue(level().m_8055_(pos).m_60795_());
        // Block states, a missing block and other modes go through the dispatcher (which posts CommandEvent).
        for (String other : List.of("setblock ~ ~ ~ minecraft:grass_block[snowy=true]", "setblock ~ ~ ~ ",
                "setblock ~ ~ ~ minecraft:grass_block strange")) {
            // Each of these lines produces exactly one recorded command, so each was dispatched
            // rather than placed directly.
            assertEquals(1, DomainTestSupport.commandsBy(p, () -> invoke(mixin, "jja$fastSetblock", commands, source, other)).size(), other);
        }
        assertTrue(level().m_8055_(pos).m_60795_());
    }

    // Effect tick (DomainExpansionOnEffectActiveTickProcedureMixin): use counted, clash window, full power, endless effect, fog sync.
    @Test
    void effectTickCountsUseMarksClashAndSyncsFog() {
        ServerPlayer p = DomainTestSupport.player("dtk");
        Class<?> mixin = DomainExpansionOnEffectActiveTickProcedureMixin.class;
        CompoundTag data = p.getPersistentData();
        // Selection 2 together with the Sukuna effect makes the player an active domain user,
        // whose uses the tick hook counts.
        data.m_128347_("select", 2);
        DomainTestSupport.effect(p, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 0);
        int used = PlayerPersistentData.getDomainUsed(p);
        // A drain tick with no technique in use adds one use and also marks the innate barrier
        // talent.
        inject(mixin, "jja$drainOpponentDomainPowerEveryTick", level(), 0.0, 0.0, 0.0, p);
        assertEquals(used + 1, PlayerPersistentData.getDomainUsed(p));
        assertTrue(PlayerPersistentData.hasInnateBarrierTalent(p));
        data.m_128347_("skill", 5);                       // a technique in use: no count
        inject(mixin, "jja$drainOpponentDomainPowerEveryTick", level(), 0.0, 0.0, 0.0, p);
        assertEquals(used + 1, PlayerPersistentData.getDomainUsed(p));

        inject(mixin, "jja$markDomainClashWinning", level(), 0.0, 0.0, 0.0, p);
        // The clash window ends 25 ticks after the current game time.
        assertEquals(level().m_46467_() + 25, data.m_128454_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK"));
        // The ramp-up factor 0.5 is replaced by 1.0, so the domain starts at full power.
        assertEquals(1.0, invoke(mixin, "jja$removeDomainPowerTimeRampUp", 0.5));
        // For the domain-expansion effect the redirect turns the 20-tick duration into -1
        // (infinite) and keeps amplifier 1.
        MobEffectInstance de = (MobEffectInstance) invoke(mixin, "jja$infiniteDomainExpansionEffect",
                JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 20, 1, false, false);
        assertEquals(-1, de.m_19557_());
        assertEquals(1, de.m_19564_());
        // The icon variant leaves any other effect alone, and its 20 ticks are kept.
        assertEquals(20, ((MobEffectInstance) invoke(mixin, "jja$infiniteDomainExpansionEffectWithIcon",
                MobEffects.f_19610_, 20, 0, false, false, true)).m_19557_());

        // Fog: sent on a change at once, an unchanged value at most every 10 ticks.
        data.m_128347_("skill_domain", 4);
        inject(mixin, "jja$syncDomainFogState", level(), 0.0, 0.0, 0.0, p);
        // The second call with the unchanged value 4 sends nothing, so only one packet is
        // recorded.
        inject(mixin, "jja$syncDomainFogState", level(), 0.0, 0.0, 0.0, p);
        assertEquals(List.of(4), fogSent(p));
        data.m_128347_("skill_domain", 6);
        // Changing the value to 6 sends a packet at once, with no 10-tick wait.
        inject(mixin, "jja$syncDomainFogState", level(), 0.0, 0.0, 0.0, p);
        assertEquals(List.of(4, 6), fogSent(p));
        // After ten server ticks the unchanged value 6 is sent again.
        for (int i = 0; i < 10; i++) TestSupport.server().standInTick();
        inject(mixin, "jja$syncDomainFogState", level(), 0.0, 0.0, 0.0, p);
        assertEquals(List.of(4, 6, 6), fogSent(p));
    }

    // Expiry (DomainExpansionEffectExpiresProcedureMixin): cursed spirits wait half the 600 ticks; the player's fog is cleared.
    @Test
    void effectExpiryHalvesCursedSpiritTimerAndClearsFog() {
        ServerPlayer p = DomainTestSupport.player("dex");
        Class<?> mixin = DomainExpansionEffectExpiresProcedureMixin.class;
        LivingEntity spirit = DomainTestSupport.mob(p.m_20185_(), 64, 40);
        // A mob without the CursedSpirit flag keeps the full 600-tick timer.
        assertEquals(600.0, invoke(mixin, "jja$modifyNumTimerConstant", 600.0, level(), 0.0, 0.0, 0.0, spirit));
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        assertEquals(300.0, invoke(mixin, "jja$modifyNumTimerConstant", 600.0, level(), 0.0, 0.0, 0.0, spirit));
        inject(mixin, "jja$clearDomainFogSync", level(), 0.0, 0.0, 0.0, p);
        // Expiry sends a fog value of 0 to the player.
        assertEquals(List.of(0), fogSent(p));
    }

    // Collapse guard (AIDomainExpansionEntityProcedureMixin): a domain whose caster still holds the effect at its center stays up.
    @Test
    void domainEntityKeptWhileCasterHoldsTheDomain() {
        // The player is created only to supply an x position for the domain and its caster.
        double x = DomainTestSupport.player("dai").m_20185_();
        DomainExpansionEntityEntity domain = DomainTestSupport.spawn(DomainExpansionEntityEntity::new, x, 64, 0);
        CompoundTag d = domain.getPersistentData();
        d.m_128347_("x_pos", x);
        d.m_128347_("y_pos", 64);
        d.m_128347_("z_pos", 0);
        // Break and cnt_life2 put the domain in a collapsing state, which the guard may undo.
        d.m_128379_("Break", true);
        d.m_128347_("cnt_life2", 5);
        LivingEntity caster = DomainTestSupport.mob(x + 5, 64, 0);
        // The caster's z_pos_doma is never written, so it reads as 0 and matches the domain's z of
        // 0; only the x offset decides the outcome.
        caster.getPersistentData().m_128347_("x_pos_doma", x + 2);    // more than 1.1 off the center
        caster.getPersistentData().m_128347_("y_pos_doma", 64);
        DomainTestSupport.effect(caster, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 0);
        inject(AIDomainExpansionEntityProcedureMixin.class, "onExecute", level(), x, 64.0, 0.0, domain);
        assertTrue(d.m_128471_("Break"));
        caster.getPersistentData().m_128347_("x_pos_doma", x + 1);
        // At x + 1 the stored center is within 1.1 of the domain, so the guard clears Break and
        // resets cnt_life2 to 0.
        inject(AIDomainExpansionEntityProcedureMixin.class, "onExecute", level(), x, 64.0, 0.0, domain);
        assertFalse(d.m_128471_("Break"));
        assertEquals(0.0, d.m_128459_("cnt_life2"));
    }

    // Open-barrier spawn (OtherDomainExpansionProcedureMixin): one womb profusion per open domain at cnt1 34, earlier under Zone.
    @Test
    void openBarrierSpawnsOneWombProfusion() {
        double x = DomainTestSupport.player("dow").m_20185_();
        LivingEntity owner = DomainTestSupport.mob(x, 64, 0);
        center(owner);
        level().m_7731_(BlockPos.m_274561_(x, 63, 0), Blocks.f_50440_.m_49966_(), 3);    // the center stands on ground
        // cnt1 is set to 34, the tick on which the womb profusion is spawned.
        owner.getPersistentData().m_128347_("cnt1", 34);
        Class<?> mixin = OtherDomainExpansionProcedureMixin.class;
        // The owner has no domain effect yet, so nothing spawns.
        inject(mixin, "jja$spawnOpenBarrierEntity", level(), x, 64.0, 0.0, owner);
        assertEquals(0, wombsOf(owner));                                  // closed domain
        // Amplifier 1 makes this an open domain.
        DomainTestSupport.effect(owner, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1);
        inject(mixin, "jja$spawnOpenBarrierEntity", level(), x, 64.0, 0.0, owner);
        // A second call on the same tick still leaves a single womb, so a domain never gets a
        // duplicate.
        inject(mixin, "jja$spawnOpenBarrierEntity", level(), x, 64.0, 0.0, owner);
        assertEquals(1, wombsOf(owner));
        // The spawn also raises the stored center from y 64 to 65.
        assertEquals(65.0, owner.getPersistentData().m_128459_("y_pos_doma"));

        // This owner stands 300 blocks away along z, outside the 100-block search in wombsOf, so
        // the two owners' counts stay apart.
        LivingEntity zoned = DomainTestSupport.mob(x, 64, 300);
        center(zoned);
        DomainTestSupport.effect(zoned, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1);
        // Without Zone, cnt1 28 is below the threshold of 34 and nothing spawns.
        zoned.getPersistentData().m_128347_("cnt1", 28);
        inject(mixin, "jja$spawnOpenBarrierEntity", level(), x, 64.0, 300.0, zoned);
        assertEquals(0, wombsOf(zoned));
        DomainTestSupport.effect(zoned, JujutsucraftModMobEffects.ZONE.get(), 0);    // 1.2x build speed: 29 * 1.2 crosses 34
        zoned.getPersistentData().m_128347_("cnt1", 29);
        inject(mixin, "jja$spawnOpenBarrierEntity", level(), x, 64.0, 300.0, zoned);
        assertEquals(1, wombsOf(zoned));
    }

    /**
     * Counts womb profusion entities within 100 blocks of the owner whose OWNER_UUID tag equals
     * the owner's UUID string. Wombs belonging to other owners, or with no tag, are not counted.
     */
    private static long wombsOf(LivingEntity owner) {
        return level().m_45976_(EntityWombProfusionEntity.class, new AABB(owner.m_20182_(), owner.m_20182_()).m_82400_(100)).stream()
                .filter(w -> owner.m_20149_().equals(w.getPersistentData().m_128461_("OWNER_UUID"))).count();
    }

    // Blindness (domainblindness.MalevolentShrineProcedureMixin on all 28 domain start procedures): open domains blind all around once.
    @Test
    void openDomainStartBlindsEntitiesAround() {
        double x = DomainTestSupport.player("dbl").m_20185_();
        LivingEntity owner = DomainTestSupport.mob(x, 64, 0);
        // The near mob stands 15 blocks from the owner and the far one 30 blocks, so the blindness
        // radius lies between them.
        LivingEntity near = DomainTestSupport.mob(x + 15, 64, 0);
        LivingEntity far = DomainTestSupport.mob(x + 30, 64, 0);
        Class<?> mixin = com.dordalin.mixin.world.de.domainblindness.MalevolentShrineProcedureMixin.class;
        // cnt1 2 without cnt2 is the closed-domain case.
        owner.getPersistentData().m_128347_("cnt1", 2);
        inject(mixin, "jja$applyDomainBlindness", level(), x, 64.0, 0.0, owner);
        assertNull(near.m_21124_(MobEffects.f_19610_));                     // closed domain
        // With cnt2 set the domain is open, but cnt1 3 is not the start tick.
        owner.getPersistentData().m_128347_("cnt2", 1);
        owner.getPersistentData().m_128347_("cnt1", 3);
        inject(mixin, "jja$applyDomainBlindness", level(), x, 64.0, 0.0, owner);
        assertNull(near.m_21124_(MobEffects.f_19610_));                     // not the start tick
        owner.getPersistentData().m_128347_("cnt1", 2);
        inject(mixin, "jja$applyDomainBlindness", level(), x, 64.0, 0.0, owner);
        // On the start tick (cnt1 2) the near mob gets 40 ticks of blindness, while the mob 30
        // blocks away gets none.
        assertEquals(40, near.m_21124_(MobEffects.f_19610_).m_19557_());
        assertNull(far.m_21124_(MobEffects.f_19610_));
    }

    // Malevolent Shrine setup (MalevolentShrineProcedureMixin): the center drops one block once at the (Zone-adjusted) threshold;
    // the setup slowness command is not run.
    @Test
    void malevolentShrineSetupLowersCenterOnceAndSkipsSlowness() {
        ServerPlayer p = DomainTestSupport.player("dms");
        Class<?> mixin = MalevolentShrineProcedureMixin.class;
        LivingEntity sukuna = DomainTestSupport.mob(p.m_20185_(), 64, 60);
        CompoundTag t = sukuna.getPersistentData();
        t.m_128347_("y_pos_doma", 70);
        // Without Zone, cnt1 29 is below the threshold of 34, so the center stays at 70.
        t.m_128347_("cnt1", 29);
        inject(mixin, "jja$malevolentShrine_yPosDomaNoPlusOne", level(), 0.0, 0.0, 0.0, sukuna);
        assertEquals(70.0, t.m_128459_("y_pos_doma"));
        DomainTestSupport.effect(sukuna, JujutsucraftModMobEffects.ZONE.get(), 0);   // threshold 34 / 1.2
        inject(mixin, "jja$malevolentShrine_yPosDomaNoPlusOne", level(), 0.0, 0.0, 0.0, sukuna);
        // A second call at the same tick leaves the center at 69, so the one-block drop happens
        // only once.
        inject(mixin, "jja$malevolentShrine_yPosDomaNoPlusOne", level(), 0.0, 0.0, 0.0, sukuna);
        assertEquals(69.0, t.m_128459_("y_pos_doma"));

        Commands commands = TestSupport.server().m_129892_();
        assertEquals(List.of(), DomainTestSupport.commandsBy(p, () -> assertEquals(0,
                invoke(mixin, "jja$malevolentShrine_disableSlowness", commands, p.m_20203_(), "effect give @s slowness 1 10 true"))));
        // A slowness line with a different amplifier is dispatched as usual.
        assertEquals(1, DomainTestSupport.commandsBy(p, () -> invoke(mixin, "jja$malevolentShrine_disableSlowness", commands,
                p.m_20203_(), "effect give @s slowness 1 2 true")).size());
    }

    // Malevolent Shrine active (MalevolentShrineActiveProcedureMixin): destruction stays below the surface; open domains add attempts.
    @Test
    void malevolentShrineActiveKeepsDestructionUnderSurface() {
        double x = DomainTestSupport.player("dma").m_20185_();
        Class<?> mixin = MalevolentShrineActiveProcedureMixin.class;
        // Grass at y 70 is the surface for column (x, 7).
        level().m_7731_(BlockPos.m_274561_(x, 70, 7), Blocks.f_50440_.m_49966_(), 3);
        // From y 75, the destruction height is moved to 69, one block below that surface.
        assertEquals(69.0, invoke(mixin, "jja$computeTerrainDestructionY", level(), x, 75.0, 7.0));
        // A height already below the surface is returned unchanged.
        assertEquals(60.0, invoke(mixin, "jja$computeTerrainDestructionY", level(), x, 60.0, 7.0));

        LivingEntity sukuna = DomainTestSupport.mob(x, 64, 90);
        center(sukuna);
        DomainTestSupport.effect(sukuna, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 0);
        inject(mixin, "jja$densifyOpenBarrierTerrainDestruction", level(), sukuna);
        assertFalse(sukuna.getPersistentData().m_128441_("BlockDamage"));     // closed domain: nothing added
        // The amplifier-0 effect is removed before amplifier 1 is added, so the open-domain state
        // replaces the closed one.
        sukuna.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        DomainTestSupport.effect(sukuna, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1);
        // With this second effect at amplifier 2 also on the mob, the hook writes the block range
        // and damage checked below.
        DomainTestSupport.effect(sukuna, MobEffects.f_19600_, 2);
        inject(mixin, "jja$densifyOpenBarrierTerrainDestruction", level(), sukuna);
        CompoundTag t = sukuna.getPersistentData();
        assertTrue(t.m_128471_("ExtinctionBlock"));
        assertEquals(16.0, t.m_128459_("BlockRange"));
        assertEquals(99.0, t.m_128459_("BlockDamage"));
    }
}
