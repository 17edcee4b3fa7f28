/*
 * Checks the mod's rules for summons owned by a player and for crossing domain boundaries, using
 * host entities, events and commands as in play. summon spawns a host Sukuna entity with a flag
 * chosen by the caller and its owner's UUID in persistent data. enterDomain gives an entity the
 * domain expansion effect, which the boundary rules look at. Teleports are checked by posting
 * EntityTeleportEvent, whose post result is true when a listener cancelled it. /etpa is a command
 * the test registers itself, and each of its runs is recorded in ETPA_RUNS.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import org.junit.jupiter.api.Test;

/** Owned summons and domain boundaries. */
class SummonRestrictionTest {
    /**
     * Holds each target /etpa ran with. While it is empty the command still needs registering, and
     * the counts below filter it by the second player's name.
     */
    private static final List<String> ETPA_RUNS = new ArrayList<>();

    static Mob summon(ServerPlayer owner, String flag) {
        Mob mob = JujutsucraftModEntities.SUKUNA.get().m_20615_(owner.m_9236_());
        // The owner link is the OWNER_UUID entry, which the wild mob in the first test lacks.
        mob.getPersistentData().m_128379_(flag, true);
        mob.getPersistentData().m_128362_("OWNER_UUID", owner.m_20148_());
        owner.m_9236_().m_7967_(mob);
        return mob;
    }

    static void enterDomain(LivingEntity p) {
        // Lasts 200 ticks at amplifier 0; only the effect's presence matters to the checks.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
    }

    // An owned shikigami targets only the players its owner marked; an unowned one is free.
    @Test
    void ownedSummonTargetsOnlyMarkedPlayers() {
        ServerPlayer owner = player("owner");
        ServerPlayer victim = player("victim");
        Mob shikigami = summon(owner, "Shikigami");
        Mob spirit = summon(owner, "CursedSpirit");

        // Both summons are given the victim as target; the assertions expect the owned summons to
        // end with none.
        shikigami.m_6710_(victim);
        spirit.m_6710_(victim);
        assertNull(shikigami.m_5448_(), "unmarked player refused");
        assertNull(spirit.m_5448_());

        // The owner marks the victim by name through /jja; after that the same target sticks for
        // the shikigami.
        type(owner, "/jja set attack_target " + victim.m_36316_().getName());
        shikigami.m_6710_(victim);
        assertEquals(victim, shikigami.m_5448_());

        // Has the same flag but no OWNER_UUID, so it may target even the player in whose level it
        // spawned.
        Mob wild = JujutsucraftModEntities.SUKUNA.get().m_20615_(owner.m_9236_());
        wild.getPersistentData().m_128379_("Shikigami", true);
        owner.m_9236_().m_7967_(wild);
        wild.m_6710_(owner);
        assertEquals(owner, wild.m_5448_(), "no owner, no restriction");
    }

    // A summon can't teleport across a domain boundary between it and its owner.
    @Test
    void summonTeleportAcrossDomainBoundaryIsCancelled() {
        ServerPlayer owner = player("tpowner");
        Mob shikigami = summon(owner, "Shikigami");
        // Neither side is in a domain, so no listener cancels and post returns false.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(shikigami)));
        enterDomain(owner);
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(shikigami)), "owner inside, summon outside");
        // With the summon inside too, both are on the same side and the teleport goes ahead.
        enterDomain(shikigami);
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(shikigami)), "both inside");
    }

    // Another mod's /etpa is refused across a domain boundary, either way, and runs otherwise.
    @Test
    void etpaRefusedAcrossDomainBoundary() {
        // Registers the test-only /etpa once; its action just records its argument and reports
        // success.
        if (ETPA_RUNS.isEmpty()) {
            server().m_129892_().m_82094_().register(Commands.m_82127_("etpa")
                    .then(Commands.m_82129_("target", StringArgumentType.word()).executes(c -> {
                        ETPA_RUNS.add(StringArgumentType.getString(c, "target"));
                        return 1;
                    })));
        }
        ServerPlayer a = player("etpaA");
        ServerPlayer b = player("etpaB");
        String line = "/etpa " + b.m_36316_().getName();
        // Neither player is in a domain, so the command runs and the count for b's name becomes 1.
        type(a, line);
        assertEquals(1, ETPA_RUNS.stream().filter(b.m_36316_().getName()::equals).count());

        enterDomain(a);
        // type returns the messages sent back; with the sender inside, the reply is the out
        // message and the command does not run.
        assertEquals(List.of("You cannot teleport out of a domain."), type(a, line));
        enterDomain(b);
        type(a, line);
        assertEquals(2, ETPA_RUNS.stream().filter(b.m_36316_().getName()::equals).count(), "both inside");
        // Removing a's effect leaves only b inside, which gives the into message; the count stays
        // at 2.
        a.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        assertEquals(List.of("You cannot teleport into a domain."), type(a, line));
        assertEquals(2, ETPA_RUNS.stream().filter(b.m_36316_().getName()::equals).count());
    }
}
