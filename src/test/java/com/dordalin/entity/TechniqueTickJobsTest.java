package com.dordalin.entity;

import static com.dordalin.TestSupport.inject;
import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.entity.PlayerTickServicesTest.award;
import static com.dordalin.entity.PlayerTickServicesTest.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.entity.sukuna.SukunaSpectateService;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.mixin.entity.ai.AIBlueProcedureMixin;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The technique services that run on server and player ticks and on entities joining a level. */
class TechniqueTickJobsTest {
    private static final EntityType<RedEntity> RED = new EntityType<>(RedEntity::new, "red", 0.6F, 1.8F);
    private static final EntityType<JujutsucraftModEntities.HostMob> RIDEABLE = new EntityType<>(JujutsucraftModEntities.HostMob::new,
            "rideable", 0.6F, 1.8F).standInTag(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "rideable_entity")));
    private static double nextX = 2000;

    /** A player alone in its own corner of the overworld, facing +z. */
    private static ServerPlayer alone(String prefix) {
        ServerPlayer p = player(prefix);
        p.m_7678_(nextX += 200, 64, 0.5, 0F, 0F);
        return p;
    }

    private static <T extends Entity> T spawn(EntityType<T> type, ServerPlayer near, double dx, double dz) {
        T e = type.m_20615_(near.m_284548_());
        e.m_7678_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_() + dz, 0F, 0F);
        near.m_284548_().m_7967_(e);
        return e;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) server().standInTick();
    }

    private static void effect(LivingEntity e, MobEffect effect, int ticks) {
        e.m_7292_(new MobEffectInstance(effect, ticks, 0));
    }

    private static ServerPlayer gojo() {
        ServerPlayer gojo = alone("gojo");
        vars(gojo).PlayerCurseTechnique = 2;
        vars(gojo).FlagSixEyes = true;
        effect(gojo, JujutsucraftModMobEffects.ZONE.get(), 1000);
        return gojo;
    }

    private static Entity chargedBlueMeetingRed(ServerPlayer gojo) {
        Entity blue = spawn(JujutsucraftModEntities.BLUE.get(), gojo, 0, 6);
        blue.getPersistentData().m_128359_("OWNER_UUID", gojo.m_20149_());
        blue.getPersistentData().m_128347_("cnt6", 5);
        spawn(RED, gojo, 2, 6).getPersistentData().m_128347_("cnt6", 5);
        return blue;
    }

    private static void blueTick(Entity blue) {
        inject(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue.m_9236_(), blue.m_20185_(), blue.m_20186_(), blue.m_20189_(), blue);
    }

    // Hollow Purple: the seed that a charged Blue meeting a charged Red leaves is ticked by the server and ends
    // with Blue's remaining life (here 2 ticks) without a detonation. (The fusion and the chant's detonation are the
    // mixins' part, tested with them.)
    @Test
    void hollowPurpleSeedLivesOnServerTicks() {
        ServerPlayer gojo = gojo();
        Entity blue = chargedBlueMeetingRed(gojo);
        blue.getPersistentData().m_128347_("cnt1", 54 * 20 - 2);
        blueTick(blue);
        assertTrue(blue.m_213877_());
        ticks(1);
        assertTrue(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo));
        ticks(1);
        assertFalse(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo));
        assertTrue(gojo.m_284548_().m_45976_(PurpleEntity.class, new AABB(blue.m_20182_(), blue.m_20182_()).m_82400_(3)).isEmpty());
    }

    private static ServerPlayer geto() {
        ServerPlayer geto = alone("geto");
        vars(geto).PlayerCurseTechnique = 18;
        vars(geto).PlayerSelectCurseTechnique = 14;
        geto.getPersistentData().m_128379_("PRESS_Z", true);
        return geto;
    }

    private static LivingEntity spirit(ServerPlayer near, float health) {
        LivingEntity spirit = spawn(JujutsucraftModEntities.SEA_SERPENT_MINI.get(), near, 0, 5);
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        spirit.m_21153_(health);
        return spirit;
    }

    // Geto pull: holding the pull draws a weakened cursed spirit in front of Geto and tries to take it.
    @Test
    void getoPullDrawsAWeakenedSpirit() {
        ServerPlayer geto = geto();
        LivingEntity spirit = spirit(geto, 2);
        ticks(2);
        assertTrue(geto.m_21023_(MobEffects.f_19597_));
        assertTrue(spirit.m_20184_().f_82481_ < 0);
        assertTrue(geto.getPersistentData().m_128454_("DordaLinGetoPullAttempt") > 0);
    }

    // Rules: a healthy spirit or a plain mob is not pulled; Unstable stops the pull; a slot holding the pull works
    // without the selection, but not in register mode.
    @Test
    void getoPullRules() {
        ServerPlayer geto = geto();
        LivingEntity healthy = spirit(geto, 20);
        LivingEntity plain = spawn(JujutsucraftModEntities.SEA_SERPENT_MINI.get(), geto, 1, 5);
        plain.m_21153_(2);
        ticks(2);
        assertEquals(0, healthy.m_20184_().f_82481_);
        assertEquals(0, plain.m_20184_().f_82481_);

        ServerPlayer unstable = geto();
        effect(unstable, JujutsucraftModMobEffects.UNSTABLE.get(), 100);
        ServerPlayer slot = geto();
        slot.getPersistentData().m_128379_("PRESS_Z", false);
        vars(slot).PlayerSelectCurseTechnique = 0;
        TechniqueSlotStorage.setStoredTechnique(slot, 2, 214, "Pull");
        PlayerPersistentData.setBoolean(slot, "PRESS_SLOT_2", true);
        ServerPlayer registering = geto();
        registering.getPersistentData().m_128379_("PRESS_Z", false);
        TechniqueSlotStorage.setStoredTechnique(registering, 2, 214, "Pull");
        PlayerPersistentData.setBoolean(registering, "PRESS_SLOT_2", true);
        PlayerPersistentData.setBoolean(registering, "TECH_SLOT_REGISTER_MODE", true);
        ticks(1);
        assertFalse(unstable.m_21023_(MobEffects.f_19597_));
        assertTrue(slot.m_21023_(MobEffects.f_19597_));
        assertFalse(registering.m_21023_(MobEffects.f_19597_));
    }

    // Geto auto-mount: a rideable summon appearing within 4 blocks of a player in the mount window carries them.
    @Test
    void summonAutoMount() {
        ServerPlayer geto = alone("mount");
        geto.getPersistentData().m_128405_("JJA_GETO_AUTO_MOUNT_TICKS", 20);
        Entity mount = spawn(RIDEABLE, geto, 0, 3);
        assertSame(mount, geto.m_20202_());
        assertFalse(geto.getPersistentData().m_128441_("JJA_GETO_AUTO_MOUNT_TICKS"));
    }

    // Rules: too far, a plain mob or another friend number does not mount; the window counts down and closes.
    @Test
    void summonAutoMountRules() {
        ServerPlayer geto = alone("mount");
        geto.getPersistentData().m_128405_("JJA_GETO_AUTO_MOUNT_TICKS", 3);
        geto.getPersistentData().m_128347_("friend_num", 7);
        spawn(RIDEABLE, geto, 0, 5);
        spawn(JujutsucraftModEntities.SEA_SERPENT_MINI.get(), geto, 0, 1);
        Entity other = RIDEABLE.m_20615_(geto.m_284548_());
        other.getPersistentData().m_128347_("friend_num_worker", 8);
        other.m_7678_(geto.m_20185_(), 64, 1.5, 0F, 0F);
        geto.m_284548_().m_7967_(other);
        assertNull(geto.m_20202_());
        ticks(2);
        assertEquals(1, geto.getPersistentData().m_128451_("JJA_GETO_AUTO_MOUNT_TICKS"));
        ticks(1);
        assertFalse(geto.getPersistentData().m_128441_("JJA_GETO_AUTO_MOUNT_TICKS"));
    }

    // RCT forced press: the forced PRESS_M is cleared when its tick count runs out.
    @Test
    void forcedRctPressClears() {
        ServerPlayer p = player("pressm");
        p.getPersistentData().m_128379_("PRESS_M", true);
        p.getPersistentData().m_128405_("JJA_FORCE_PRESS_M_TICKS", 2);
        ticks(1);
        assertTrue(p.getPersistentData().m_128471_("PRESS_M"));
        ticks(1);
        assertFalse(p.getPersistentData().m_128471_("PRESS_M"));
        assertEquals(0, p.getPersistentData().m_128451_("JJA_FORCE_PRESS_M_TICKS"));
    }

    // Megumi shadow: a Megumi with the shadow advancement who guards inside a domain expansion is in the shadow;
    // a losing clash strips it, a winning one keeps it.
    @Test
    void megumiShadowWhileGuardingInDomain() {
        MobEffect shadow = DordaLinModMobEffects.SHADOW.get();
        ServerPlayer m = player("guard");
        vars(m).PlayerCurseTechnique = 6;
        award(m, "dordalin", "megumi_shadow");
        effect(m, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1000);
        effect(m, JujutsucraftModMobEffects.GUARD.get(), 1000);
        ticks(2);
        assertTrue(m.m_21023_(shadow));

        m.getPersistentData().m_128379_("Failed", true);
        ticks(2);
        assertFalse(m.m_21023_(shadow));
        m.getPersistentData().m_128356_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK", m.m_9236_().m_46467_() + 100);
        ticks(2);
        assertTrue(m.m_21023_(shadow));

        m.m_21195_(JujutsucraftModMobEffects.GUARD.get());
        ticks(6);
        assertFalse(m.m_21023_(shadow));
    }

    // Sukuna spectate: an Itadori under Sukuna's effect watches a Sukuna body as a spectator; a lost body is
    // replaced, and the end of the effect restores the player.
    @Test
    void sukunaSpectate() {
        ServerPlayer p = player("itadori");
        vars(p).PlayerCurseTechnique = 21;
        effect(p, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000);
        SukunaSpectateService.onItadoriFingerEaten(p);
        Entity body = p.m_8954_();
        assertSame(JujutsucraftModEntities.SUKUNA.get(), body.m_6095_());
        assertEquals(GameType.SPECTATOR, p.f_8941_.m_9290_());

        body.m_146870_();
        ticks(1);
        Entity again = p.m_8954_();
        assertNotEquals(body, again);
        assertSame(JujutsucraftModEntities.SUKUNA.get(), again.m_6095_());

        p.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        ticks(1);
        assertSame(p, p.m_8954_());
        assertEquals(GameType.SURVIVAL, p.f_8941_.m_9290_());
        assertTrue(again.m_213877_());
        assertFalse(p.getPersistentData().m_128441_("JJA_SUKUNA_SPECTATE_ACTIVE"));
        assertNull(p.m_284548_().m_8791_(again.m_20148_()));
    }

    // Sukuna spectate: with revive on but no revive left, the Itadori whose Sukuna body dies is killed.
    @Test
    void sukunaBodyDeathKillsItadoriWithNoReviveLeft() {
        ServerPlayer p = player("noRevive");
        vars(p).PlayerCurseTechnique = 21;
        effect(p, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000);
        SukunaSpectateService.onItadoriFingerEaten(p);
        ReviveService.setReviveRemaining(p, 0);
        server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(true, server());
        try {
            ((LivingEntity) p.m_8954_()).m_6074_();
            assertEquals(GameType.SURVIVAL, p.f_8941_.m_9290_());
            assertFalse(p.m_6084_() || ReviveService.isDowned(p));
        } finally {
            server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(false, server());
        }
    }
}
