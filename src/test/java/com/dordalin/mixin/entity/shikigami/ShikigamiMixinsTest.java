/*
 * Calls the shikigami mixin handlers directly through TestSupport, HookTestSupport and MixinSelf
 * against the shared level(), then checks what they leave behind: persistent-data keys, player
 * variables, advancement progress and whether a CallbackInfoReturnable was cancelled. Helper
 * methods build players with a given technique number, spawn tagged or owned entities next to an
 * owner, grant every criterion of an advancement, and wrap the targeting and collision handlers in
 * a fresh callback. Several hooks keep state between a start or init handler and a matching
 * cleanup or restore handler, so the tests call them in pairs and in that order. Each test uses
 * its own player name prefixes.
 */
package com.dordalin.mixin.entity.shikigami;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dordalin.mixin.entity.HookTestSupport.adv;
import static com.dordalin.mixin.entity.HookTestSupport.at;
import static com.dordalin.mixin.entity.HookTestSupport.level;
import static com.dordalin.mixin.entity.HookTestSupport.spawn;
import static com.dordalin.mixin.entity.HookTestSupport.vars;

import java.util.UUID;
import java.util.function.BiFunction;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.HookTestSupport;
import com.dordalin.mixin.entity.ai.TargetingConditionsMixin;
import com.dordalin.mixin.entity.collision.EntityMixin;
import com.dordalin.mixin.entity.technique.CursedTechniqueFushiguroProcedureMixin;
import com.dordalin.system.util.CuriosArmorSlots;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.entity.revive.ReviveService;

import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The shikigami hooks (return shadow, right-click, Dhruv, Nue, Rabbit Escape, targeting, Fushiguro technique). */
class ShikigamiMixinsTest {
    /**
     * Tag key shared by every entity type that shikigami() creates, so those entities carry the
     * ten_shadows_technique tag when the return-shadow hook looks at them.
     */
    private static final TagKey<EntityType<?>> TEN_SHADOWS = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "ten_shadows_technique"));

    /**
     * Technique 6 is used for Megumi-style players, 15 for Mahito and 37 for Dhruv throughout
     * these tests; the third argument is always false here.
     */
    static ServerPlayer player(String prefix, double technique) {
        return HookTestSupport.player(prefix, technique, false);
    }

    /** A Ten Shadows shikigami of the class near the owner: tagged type, Ambush, the owner's friend_num, its age. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends Entity> T shikigami(BiFunction<EntityType, ServerLevel, T> factory, Entity owner, double dx, double friendNum, int age) {
        // A new EntityType is built for each call and given the Ten Shadows tag, so each shikigami
        // has its own tagged type sized 0.6 by 1.8.
        T e = factory.apply(new EntityType(null, "mx3_shikigami", 0.6F, 1.8F).standInTag(TEN_SHADOWS), level());
        // Offsets the first coordinate by dx and the third by 2 from the owner's position, so
        // shikigami with different dx sit apart; the crouch case uses dx 20 to place one far from
        // the owner.
        e.m_6034_(owner.m_20185_() + dx, owner.m_20186_(), owner.m_20189_() + 2);
        e.getPersistentData().m_128379_("Ambush", true);
        // The entity's friend_num must equal the owner's friend_num for a recall to pick it; the
        // stranger in the first test uses 8 against the owner's 7 and is never recalled.
        e.getPersistentData().m_128347_("friend_num", friendNum);
        // Base cost 200 is the basis of the refund: 200 × 0.5 × the health fraction, e.g. 50 at
        // half health and 100 at full health.
        e.getPersistentData().m_128347_("BaseCursePower", 200);
        // The age argument orders the shikigami: a smaller value means newer, so age 5 is recalled
        // before age 50.
        e.f_19797_ = age;
        // Added to the level so the hooks can find it when they search around the owner.
        level().m_7967_(e);
        return e;
    }

    /**
     * Passes the owner as the last argument to HookTestSupport.spawn, where unowned entities pass
     * null, with a fixed offset of 2 on the third coordinate.
     */
    static <T extends Entity> T owned(BiFunction<EntityType, ServerLevel, T> factory, Entity owner, double dx) {
        return spawn(factory, owner, dx, 0, 2, owner);
    }

    /**
     * The tests read the flag_despawn boolean to see which entities a recall chose.
     */
    static boolean despawn(Entity e) {
        return e.getPersistentData().m_128471_("flag_despawn");
    }

    static void grant(ServerPlayer p, String namespace, String path) {
        Advancement adv = adv(namespace, path);
        // Awards each criterion name taken from the player's progress for the advancement; this is
        // how the tests give skill_* and dordalin advancements.
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    static void shadow(ServerPlayer owner) {
        // Every recall in the return-shadow test must cancel the original procedure, including the
        // owner with no friend_num and the crouching owner.
        assertTrue(at(ReturnShadowProcedureMixin.class, "dordalin$returnShadowOneByOne", owner).isCancelled());
    }

    // Return shadow (ReturnShadowProcedureMixin): each recall sends back only the owner's newest shikigami (all of
    // its rabbits at once), refunds half its base cost scaled by its health, and recounts the slots of those left.
    @Test
    void returnShadowRecallsTheNewestShikigamiWithARefund() {
        ServerPlayer megumi = player("mx3shadow", 6);
        megumi.getPersistentData().m_128347_("friend_num", 7);
        // Skill 605 is the active technique; the assertions below expect it reset to 0 once a
        // recall runs.
        megumi.getPersistentData().m_128347_("skill", 605);
        // Zeroed so the refunds add up to exact totals that the test can check.
        vars(megumi).PlayerCursePowerChange = 0;
        LivingEntity older = shikigami(JujutsucraftModEntities.HostMob::new, megumi, 0, 7, 50);
        LivingEntity newest = shikigami(JujutsucraftModEntities.HostMob::new, megumi, 2, 7, 5);
        LivingEntity stranger = shikigami(JujutsucraftModEntities.HostMob::new, megumi, 4, 8, 1);
        // Halving the newest one's health halves its refund: 200 × 0.5 × 0.5 = 50.
        newest.m_21153_(newest.m_21233_() / 2);

        // The first recall takes the age-5 shikigami only; the age-50 one and the friend_num-8
        // stranger stay.
        shadow(megumi);
        assertTrue(despawn(newest));
        assertFalse(despawn(older) || despawn(stranger));
        assertEquals(50.0, vars(megumi).PlayerCursePowerChange, 1e-6, "200 x 0.5 x half health");
        // The count is rebuilt from those left: only the older one still matches friend_num 7, so
        // it is 1.
        assertEquals(1.0, megumi.getPersistentData().m_128459_("NUM_TenShadowsTechnique"));
        assertEquals(0.0, megumi.getPersistentData().m_128459_("skill"));
        shadow(megumi);
        assertTrue(despawn(older));
        // The older one is at full health, so it adds 200 × 0.5 × 1 = 100 to the earlier 50,
        // giving 150, and the count drops to 0.
        assertEquals(150.0, vars(megumi).PlayerCursePowerChange, 1e-6);
        assertEquals(0.0, megumi.getPersistentData().m_128459_("NUM_TenShadowsTechnique"));

        ServerPlayer rabbits = player("mx3shadowb", 6);
        rabbits.getPersistentData().m_128347_("friend_num", 3);
        LivingEntity dog = shikigami(JujutsucraftModEntities.HostMob::new, rabbits, 0, 3, 100);
        // The two rabbits, ages 1 and 2, are newer than the age-100 dog, so a single recall takes
        // both of them at once.
        RabbitEscapeEntity r1 = shikigami(RabbitEscapeEntity::new, rabbits, 1, 3, 1);
        RabbitEscapeEntity r2 = shikigami(RabbitEscapeEntity::new, rabbits, 2, 3, 2);
        shadow(rabbits);
        assertTrue(despawn(r1) && despawn(r2));
        assertFalse(despawn(dog));
        // Each full-health rabbit refunds 100; 200 in total shows that neither was counted twice.
        assertEquals(200.0, vars(rabbits).PlayerCursePowerChange, 1e-6, "each rabbit refunded once");

        // No friend_num: only the technique ends; crouching hands the nearest one to the host's recall instead.
        ServerPlayer none = player("mx3shadowc", 6);
        // The owner has no friend_num set, so nothing matches and only the skill value is cleared.
        LivingEntity kept = shikigami(JujutsucraftModEntities.HostMob::new, none, 0, 0, 1);
        none.getPersistentData().m_128347_("skill", 605);
        shadow(none);
        assertFalse(despawn(kept));
        assertEquals(0.0, none.getPersistentData().m_128459_("skill"));
        ServerPlayer crouch = player("mx3shadowd", 6);
        crouch.getPersistentData().m_128347_("friend_num", 4);
        shikigami(JujutsucraftModEntities.HostMob::new, crouch, 1, 4, 50);
        // This one is the newest (age 1) but 20 away, while the age-50 one sits 1 away; crouching
        // leaves the newest untouched.
        LivingEntity far = shikigami(JujutsucraftModEntities.HostMob::new, crouch, 20, 4, 1);
        crouch.m_20260_(true);
        shadow(crouch);
        assertFalse(despawn(far), "the newest is left alone while crouching near another");
    }

    // Right-click (ShikigamiRightClickedOnEntityProcedureMixin): a sneaking Mahito player clicking a freshly
    // transfigured body is read as its owner; with the auto-collection advancement (or a forced collect) the host's
    // sneak check passes; the override ends with the call and needs technique 15, sneaking and a fresh body.
    @Test
    void mahitoTakesOverFreshlyTransfiguredBodies() {
        ServerPlayer mahito = player("mx3click", 15);
        ServerPlayer maker = player("mx3clickb", 6);
        LivingEntity body = owned(JujutsucraftModEntities.HostMob::new, maker, 0);
        body.getPersistentData().m_128379_("jjaddon_transfigured_recent", true);
        CompoundTag tag = body.getPersistentData();
        mahito.m_20260_(true);
        Class<?> mixin = ShikigamiRightClickedOnEntityProcedureMixin.class;

        // jja$init must run before the override is read; it records the clicker for this body
        // until jja$cleanup runs.
        TestSupport.inject(mixin, "jja$init", level(), body, mahito);
        // Sneaking with technique 15 on a body marked jjaddon_transfigured_recent makes the
        // OWNER_UUID lookup answer with Mahito's m_20149_ value instead of the maker's.
        assertEquals(mahito.m_20149_(), TestSupport.invoke(mixin, "jja$allowMahitoOwnerOverride", tag, "OWNER_UUID"));
        // Without the auto-collection advancement or a force flag, the sneak check is not forced.
        assertFalse((boolean) TestSupport.invoke(mixin, "jja$forceShift", body));
        TestSupport.inject(mixin, "jja$cleanup", level(), body, mahito);
        // After cleanup the same lookup gives the maker's value again, so a missed cleanup would
        // leave the override in place.
        assertEquals(maker.m_20149_(), TestSupport.invoke(mixin, "jja$allowMahitoOwnerOverride", tag, "OWNER_UUID"));

        grant(mahito, "dordalin", "mahito_auto_collection");
        TestSupport.inject(mixin, "jja$init", level(), body, mahito);
        assertTrue((boolean) TestSupport.invoke(mixin, "jja$forceShift", body));
        TestSupport.inject(mixin, "jja$cleanup", level(), body, mahito);

        ServerPlayer other = player("mx3clickc", 6);
        other.m_20260_(true);
        // The two failing cases: a sneaking clicker with technique 6, and Mahito not sneaking;
        // both still read the maker as owner.
        for (ServerPlayer clicker : new ServerPlayer[] {other, mahito}) {
            if (clicker == mahito) mahito.m_20260_(false);
            TestSupport.inject(mixin, "jja$init", level(), body, clicker);
            assertEquals(maker.m_20149_(), TestSupport.invoke(mixin, "jja$allowMahitoOwnerOverride", tag, "OWNER_UUID"));
            TestSupport.inject(mixin, "jja$cleanup", level(), body, clicker);
        }
        // jjaddon_force_collect forces the sneak check even for a non-Mahito clicker.
        other.getPersistentData().m_128379_("jjaddon_force_collect", true);
        TestSupport.inject(mixin, "jja$init", level(), body, other);
        assertTrue((boolean) TestSupport.invoke(mixin, "jja$forceShift", body));
        TestSupport.inject(mixin, "jja$cleanup", level(), body, other);

        // This second body lacks jjaddon_transfigured_recent, so even a sneaking Mahito gets no
        // override.
        LivingEntity stale = owned(JujutsucraftModEntities.HostMob::new, maker, 1);
        mahito.m_20260_(true);
        TestSupport.inject(mixin, "jja$init", level(), stale, mahito);
        assertEquals(maker.m_20149_(), TestSupport.invoke(mixin, "jja$allowMahitoOwnerOverride", stale.getPersistentData(), "OWNER_UUID"),
                "only a freshly transfigured body");
        TestSupport.inject(mixin, "jja$cleanup", level(), stale, mahito);

        UUID id = UUID.randomUUID();
        // Replaces the stored owner with a UUID value; the lookup then returns that UUID's
        // toString.
        tag.m_128362_("OWNER_UUID", id);
        assertEquals(id.toString(), TestSupport.invoke(mixin, "jja$allowMahitoOwnerOverride", tag, "OWNER_UUID"),
                "an owner stored as a UUID is read as text");
    }

    // Dhruv (SkillDhruvSummonProcedureMixin on SkillDhruv1/2Procedure): each Dhruv summon by a Dhruv player without
    // Okkotsu has a 1 in 10000 chance to award selective sure-hit; with Okkotsu in either slot it never does.
    @Test
    void dhruvSummonsMayAwardSelectiveSureHit() {
        ServerPlayer dhruv = player("mx3dhruv", 37);
        ServerPlayer both = player("mx3dhruvb", 37);
        vars(both).PlayerCurseTechnique2 = 5;
        Advancement sureHit = adv("dordalin", "de_selective_surehit");
        int summons = 0;
        // The post-increment allows at most 150000 tries; at a 1 in 10000 chance, all of them
        // failing has a probability near e^-15, about 3 in 10 million.
        while (!dhruv.m_8960_().m_135996_(sureHit).m_8193_() && summons++ < 150_000) {
            TestSupport.inject(SkillDhruvSummonProcedureMixin.class, "jja$tryAwardSelectiveSureHitAdvancement", level(), dhruv);
        }
        assertTrue(dhruv.m_8960_().m_135996_(sureHit).m_8193_(), "awarded within 150000 summons");
        // 60000 tries with a second technique value of 5 must never award the advancement; that
        // player is the excluded case.
        for (int i = 0; i < 60_000; i++) {
            TestSupport.inject(SkillDhruvSummonProcedureMixin.class, "jja$tryAwardSelectiveSureHitAdvancement", level(), both);
        }
        assertFalse(both.m_8960_().m_135996_(sureHit).m_8193_());
    }

    // Nue (SummonNueProcedureMixin): conjuring Nue without sneaking marks the player, and the Ambush Nue then spawned
    // carries the player if they have skill_nue; sneaking picks Nue Totality for a creative player or with skill_nue_titan.
    @Test
    void nueCarriesItsSummonerAndSneakingPicksTotality() {
        ServerPlayer megumi = player("mx3nue", 6);
        grant(megumi, "jujutsucraft", "skill_nue");
        // With skill_nue, not sneaking and not mid-technique, the start hook sets a 40-tick
        // auto-mount window.
        at(SummonNueProcedureMixin.class, "dordalin$markAutoMountOnStart", megumi);
        assertEquals(40, megumi.getPersistentData().m_128451_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS"));
        NueEntity nue = nue(megumi);
        // The redirect does the spawn itself (true, and the Nue appears in the level), mounts the
        // player, and removes the tick key once used.
        assertTrue((boolean) TestSupport.invoke(SummonNueProcedureMixin.class, "dordalin$spawnAndAutoMountIfRequested",
                level(), nue, level(), 0.0, 0.0, 0.0, megumi));
        assertTrue(level().standInEntities().contains(nue));
        assertSame(nue, megumi.m_20202_());
        assertFalse(megumi.getPersistentData().m_128441_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS"));

        ServerPlayer walker = player("mx3nueb", 6);
        // cnt1 above 0 counts as mid-technique, so this start marks nothing; the next try is
        // blocked by sneaking.
        walker.getPersistentData().m_128347_("cnt1", 3);
        at(SummonNueProcedureMixin.class, "dordalin$markAutoMountOnStart", walker);
        walker.getPersistentData().m_128347_("cnt1", 0);
        walker.m_20260_(true);
        at(SummonNueProcedureMixin.class, "dordalin$markAutoMountOnStart", walker);
        assertFalse(walker.getPersistentData().m_128441_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS"), "not mid-technique, not sneaking");
        // The tick window is forced here to show that, without skill_nue, the spawn hook still
        // does not mount the player.
        walker.getPersistentData().m_128405_("JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS", 40);
        TestSupport.invoke(SummonNueProcedureMixin.class, "dordalin$spawnAndAutoMountIfRequested", level(), nue(walker), level(), 0.0, 0.0, 0.0, walker);
        assertNull(walker.m_20202_(), "no skill_nue, no ride");

        String totality = "Nue Totality";
        // Totality needs sneaking plus skill_nue_titan; losing either one gives false, while the
        // creative flag set on a sneaking player replaces the advancement.
        assertFalse(totality(walker, totality));
        grant(walker, "jujutsucraft", "skill_nue_titan");
        assertTrue(totality(walker, totality));
        walker.m_20260_(false);
        assertFalse(totality(walker, totality));
        ServerPlayer creative = player("mx3nuec", 6);
        creative.m_20260_(true);
        creative.m_150110_().f_35937_ = true;
        assertTrue(totality(creative, totality));
        assertFalse((boolean) TestSupport.invoke(SummonNueProcedureMixin.class, "dordalin$useCrouchDecisionForNueTotality",
                "Nue", "Other", level(), 0.0, 0.0, 0.0, creative), "other names compare as usual");
    }

    /**
     * Removed from the level right after spawning so the later contains() check proves the hook
     * added it; Ambush is set as shikigami() does.
     */
    static NueEntity nue(ServerPlayer near) {
        NueEntity nue = spawn(NueEntity::new, near, 0, 0, 1, null);
        level().standInRemove(nue);
        nue.getPersistentData().m_128379_("Ambush", true);
        return nue;
    }

    /**
     * Compares the fixed "Nue" against name, the way the redirected string comparison is called.
     */
    static boolean totality(ServerPlayer p, String name) {
        return (boolean) TestSupport.invoke(SummonNueProcedureMixin.class, "dordalin$useCrouchDecisionForNueTotality",
                "Nue", name, level(), 0.0, 0.0, 0.0, p);
    }

    // Rabbit Escape (SummonRabbitEscapeProcedureMixin): every rabbit spawned in one summon is pushed 4 blocks
    // along the summoner's look, and only the first two particle bursts of the summon are shown.
    @Test
    void rabbitsSpawnAheadAndParticlesAreLimited() {
        ServerPlayer megumi = player("mx3rabbit", 6);
        // The init handler must run first so the rabbit and particle counters start at zero for
        // this summon.
        at(SummonRabbitEscapeProcedureMixin.class, "dordalin$initRabbitSpawnCounters", megumi);
        RabbitEscapeEntity rabbit = spawn(RabbitEscapeEntity::new, megumi, 0, 0, 0, null);
        level().standInRemove(rabbit);
        assertTrue((boolean) TestSupport.invoke(SummonRabbitEscapeProcedureMixin.class, "dordalin$markExtraRabbitSpawns",
                level(), rabbit, level(), 0.0, 0.0, 0.0, megumi));
        // With this player's facing, the 4-block push along the look shows entirely on the third
        // coordinate.
        assertEquals(megumi.m_20189_() + 4, rabbit.m_20189_(), 1e-9);
        int shown = 0;
        // Three bursts of 5 particles: the first two pass unchanged and the third returns 0,
        // giving 10.
        for (int i = 0; i < 3; i++) {
            shown += (int) TestSupport.invoke(SummonRabbitEscapeProcedureMixin.class, "dordalin$limitSummonParticles",
                    level(), null, 0.0, 0.0, 0.0, 5, 0.0, 0.0, 0.0, 0.0);
        }
        assertEquals(10, shown);
        at(SummonRabbitEscapeProcedureMixin.class, "dordalin$clearRabbitSpawnCounters", megumi);
        // After the clear handler the count restarts, so a new burst of 5 passes again.
        assertEquals(5, (int) TestSupport.invoke(SummonRabbitEscapeProcedureMixin.class, "dordalin$limitSummonParticles",
                level(), null, 0.0, 0.0, 0.0, 5, 0.0, 0.0, 0.0, 0.0), "counted afresh per summon");
    }

    static CallbackInfoReturnable<Boolean> target(LivingEntity attacker, LivingEntity target) {
        // The callback starts cancellable with a return value of true; a refusal cancels it and
        // sets false.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("test", true, true);
        MixinSelf.invoke(new TargetingConditions(), TargetingConditionsMixin.class, "jja$rejectDownedPlayers", attacker, target, cir);
        return cir;
    }

    // Targeting (entity.ai.TargetingConditionsMixin): shikigami and cursed spirits may only target players their
    // owner marked with /jja set attack_target; nobody targets a downed player; other mobs are left alone.
    @Test
    void shikigamiOnlyTargetMarkedPlayersAndNobodyTargetsTheDowned() {
        ServerPlayer owner = player("mx3aim", 6);
        ServerPlayer victim = player("mx3aimb", 2);
        LivingEntity dog = owned(JujutsucraftModEntities.HostMob::new, owner, 0);
        dog.getPersistentData().m_128379_("Shikigami", true);
        LivingEntity spirit = owned(JujutsucraftModEntities.HostMob::new, owner, 1);
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        // The spirit carries an explicit OWNER_UUID with the owner's m_20148_ value in addition to
        // its spawn owner.
        spirit.getPersistentData().m_128362_("OWNER_UUID", owner.m_20148_());
        LivingEntity wild = spawn(JujutsucraftModEntities.HostMob::new, owner, 2, 0, 2, null);

        CallbackInfoReturnable<Boolean> cir = target(dog, victim);
        assertTrue(cir.isCancelled() && !cir.getReturnValue(), "unmarked player refused");
        assertTrue(target(spirit, victim).isCancelled());
        // A plain mob without the Shikigami or CursedSpirit flag is not restricted, and neither is
        // a shikigami aiming at a non-player.
        assertFalse(target(wild, victim).isCancelled());
        assertFalse(target(dog, wild).isCancelled(), "mobs are not restricted");

        // The owner's command marks the victim, which lifts the refusal for both the shikigami and
        // the spirit.
        TestSupport.type(owner, "/jja set attack_target " + victim.m_36316_().getName());
        assertFalse(target(dog, victim).isCancelled());
        assertFalse(target(spirit, victim).isCancelled());

        // Once the victim is downed, every attacker is refused, whether marked, owned or wild.
        ReviveService.setDowned(victim, true);
        assertTrue(target(wild, victim).isCancelled());
        assertTrue(target(dog, victim).isCancelled());
    }

    // Rabbit Escape collision (entity.collision.EntityMixin): once the owner opts out of being their own target
    // (/jja set attack_target on themselves, toggled off), their rabbits no longer collide with them, either way round.
    @Test
    void rabbitsStopBumpingTheirOptedOutOwner() {
        ServerPlayer owner = player("mx3bump", 6);
        ServerPlayer other = player("mx3bumpb", 6);
        RabbitEscapeEntity rabbit = owned(RabbitEscapeEntity::new, owner, 0);
        assertFalse(collide(rabbit, owner).isCancelled());
        String self = "/jja set attack_target " + owner.m_36316_().getName();
        TestSupport.type(owner, self);
        // Typing the same self-target command twice toggles it on and then off, which is the
        // opted-out state the hook looks for.
        TestSupport.type(owner, self);
        CallbackInfoReturnable<Boolean> cir = collide(rabbit, owner);
        assertTrue(cir.isCancelled() && !cir.getReturnValue());
        // The check also fires with the roles swapped, so the owner does not collide with the
        // rabbit either.
        assertTrue(collide(owner, rabbit).isCancelled());
        assertFalse(collide(rabbit, other).isCancelled());
        LivingEntity dog = owned(JujutsucraftModEntities.HostMob::new, owner, 1);
        assertFalse(collide(dog, owner).isCancelled(), "only rabbits");
    }

    static CallbackInfoReturnable<Boolean> collide(Entity self, Entity other) {
        // Starts from the entity's own m_7337_ result so an uncancelled callback keeps the vanilla
        // answer.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("m_7337_", true, self.m_7337_(other));
        MixinSelf.invoke(self, EntityMixin.class, "jjaddon$preventRabbitOwnerCollision", other, cir);
        return cir;
    }

    // Fushiguro technique (entity.technique.CursedTechniqueFushiguroProcedureMixin): sneaking picks Max Elephant's
    // piercing blood and Mahoraga's wheel when the advancements (or creative) allow, the wheel not twice; a summoned
    // wheel goes to the Curios head slot; Zone charge adjustment is flagged off while a summon skill runs.
    @Test
    void fushiguroSneakingChoosesAlternateSummonsAndWheelGoesToCurios() {
        ServerPlayer megumi = player("mx3megumi", 6);
        Class<?> mixin = CursedTechniqueFushiguroProcedureMixin.class;
        String piercing = "Max Elephant: Piercing Blood";
        String wheel = "Mahoraga's Wheel";
        megumi.m_20260_(true);
        assertFalse(choose(megumi, piercing));
        grant(megumi, "jujutsucraft", "skill_max_elephant");
        grant(megumi, "jujutsucraft", "skill_max_elephant_piercing_blood");
        assertTrue(choose(megumi, piercing));
        // A TenShadowsTechnique7 value of -1 blocks the piercing choice even with both
        // advancements.
        megumi.getPersistentData().m_128347_("TenShadowsTechnique7", -1);
        assertFalse(choose(megumi, piercing), "the technique must not be lost");
        grant(megumi, "jujutsucraft", "skill_mahoraga_wheel");
        // The wheel choice also needs TenShadowsTechnique14 set to 1 besides its advancement and
        // sneaking.
        megumi.getPersistentData().m_128347_("TenShadowsTechnique14", 1);
        assertTrue(choose(megumi, wheel));
        megumi.m_20260_(false);
        assertFalse(choose(megumi, wheel));
        // Equal names compare as equal, whatever the player's state.
        assertTrue((boolean) TestSupport.invoke(mixin, "dordalin$useCrouchDecisionForAltSummons", "a", "a", level(), 0.0, 0.0, 0.0, megumi));

        NonNullList<ItemStack> armor = megumi.m_150109_().f_35975_;
        ItemStack helmet = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
        // Index 3 of the armor list is the slot the wheel is sent from; the hook puts it in the
        // Curios head slot and leaves index 3 empty.
        TestSupport.invoke(mixin, "dordalin$equipWheelToCuriosHead", armor, 3, helmet, level(), 0.0, 0.0, 0.0, megumi);
        assertTrue(armor.get(3).m_41619_(), "the vanilla helmet slot stays free");
        assertSame(helmet.m_41720_(), CuriosArmorSlots.getCuriosArmorStack(megumi, EquipmentSlot.HEAD).m_41720_());
        ItemStack cap = new ItemStack(JujutsucraftModItems.MAHORAGA_BODY_HELMET.get());
        TestSupport.invoke(mixin, "dordalin$equipWheelToCuriosHead", armor, 2, cap, level(), 0.0, 0.0, 0.0, megumi);
        assertSame(cap, armor.get(2), "other slots are set as usual");
        megumi.m_20260_(true);
        // The wheel now sits in the Curios head slot, so it cannot be chosen a second time.
        assertFalse(choose(megumi, wheel), "already wearing the wheel");
        megumi.m_150110_().f_35937_ = true;
        assertTrue(choose(megumi, piercing), "creative needs no advancement");

        // Skill 610 counts as a summon skill and sets the zone-charge flag; the restore handler
        // must clear it, or the null check after skill 600 would fail.
        megumi.getPersistentData().m_128347_("skill", 610);
        at(mixin, "dordalin$disableZoneChargeForMegumiSummons", megumi);
        assertEquals(Boolean.TRUE, MixinCallerContext.DISABLE_ZONE_CHARGE_ADJUST.get());
        at(mixin, "dordalin$restoreZoneChargeForMegumiSummons", megumi);
        megumi.getPersistentData().m_128347_("skill", 600);
        at(mixin, "dordalin$disableZoneChargeForMegumiSummons", megumi);
        assertNull(MixinCallerContext.DISABLE_ZONE_CHARGE_ADJUST.get());
    }

    static boolean choose(ServerPlayer p, String name) {
        // The first argument is the current selection and the second the name it is compared with,
        // as in the Nue helper.
        return (boolean) TestSupport.invoke(CursedTechniqueFushiguroProcedureMixin.class, "dordalin$useCrouchDecisionForAltSummons",
                "selected", name, level(), 0.0, 0.0, 0.0, p);
    }
}
