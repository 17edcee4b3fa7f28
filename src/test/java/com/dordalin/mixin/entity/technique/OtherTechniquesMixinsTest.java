/*
 * Exercises the addon's mixin hooks for several host techniques by calling their handlers directly
 * through TestSupport on the test server's level. Small helpers give a player a technique number
 * in the host's capability variables, place entities beside a reference entity, and spawn a host
 * mob as a generic living target, victim or non-player caster. Each test sets persistent data,
 * effects, sneaking or game mode, calls a hook, and then checks the hook's return value, its
 * cancellation, the persistent data it rewrote, or which entities it removed. Several hooks keep
 * state for one cast, so the tests call the storing handler before the hook under test and the
 * clearing handler after it.
 */
package com.dordalin.mixin.entity.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.entity.ct.SukunaEffectOnEffectActiveTickProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Sukuna, Mahito's human stock and kills, Naoya's projection sorcery, Hanami, Ranta and Dismantle. */
class OtherTechniquesMixinsTest {
    /**
     * Every helper and test works on this one level, so entities spawned in one test stay there
     * until removed; most tests discard what they spawn at the end.
     */
    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /**
     * Reads the host's per-player variables capability; orElse(null) means a player without it
     * gives null, and the caller's field write would then throw.
     */
    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Tests pick the technique number that the hook under test compares against, and some change
     * it afterwards through vars to show that the hook checks the technique.
     */
    private static ServerPlayer player(String prefix, double technique) {
        ServerPlayer p = DomainTestSupport.player(prefix);
        vars(p).PlayerCurseTechnique = technique;
        return p;
    }

    /**
     * Moves the entity by dx and dz on the horizontal axes from near, at near's height, then adds
     * it to the level so the hooks' range searches find it; returns the same entity so calls can
     * be chained.
     */
    private static <T extends Entity> T place(T e, Entity near, double dx, double dz) {
        e.m_6034_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_() + dz);
        level().m_7967_(e);
        return e;
    }

    /**
     * Used wherever any non-player living entity will do; large offsets such as 300 or 400 put it
     * far from the player.
     */
    private static LivingEntity mob(Entity near, double dx, double dz) {
        return place(JujutsucraftModEntities.SEA_SERPENT_MINI.get().m_20615_(level()), near, dx, dz);
    }

    /**
     * Minimal Projectile with its own unregistered EntityType, giving the Sukuna test projectiles
     * that are separate from living mobs.
     */
    static final class Arrow extends Projectile {
        Arrow(Level level) { super(new EntityType<>(null, "mx4_arrow", 0.5F, 0.5F), level); }
    }


    // Sukuna's effect: a sneaking player under Sukuna's effect (or of special grade) cuts down every projectile
    // within 5 blocks; the double jump the effect grants gets the amplifier of the player's highest special sorcerer stage
    // unless Sukuna's effect is on.
    @Test
    void sukunaCutsProjectilesAndScalesTheDoubleJump() {
        Class<?> mixin = SukunaEffectOnEffectActiveTickProcedureMixin.class;
        ServerPlayer p = player("mx4sukuna", 1);
        // Arrows at 4 and 9 blocks lie on either side of the 5-block cut radius; the mob at 2
        // blocks is inside it but is not a projectile, so it must survive.
        Arrow near = place(new Arrow(level()), p, 4, 0), far = place(new Arrow(level()), p, 9, 0);
        LivingEntity mob = mob(p, 2, 0);
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000, 0));
        // The first tick runs without sneaking, so nothing is cut even though the effect is on.
        TestSupport.inject(mixin, "execute", p);
        assertFalse(near.m_213877_(), "not sneaking");
        p.m_20260_(true);
        TestSupport.inject(mixin, "execute", p);
        assertTrue(near.m_213877_());
        assertFalse(far.m_213877_());
        assertFalse(mob.m_213877_());
        // Leftovers are discarded so later tests' range searches don't find them.
        far.m_146870_();
        mob.m_146870_();

        // The host's grant uses amplifier 0. While Sukuna's effect is on it is recorded unchanged.
        // After the effect is removed, stage special_3 turns it into amplifier 2. Any other
        // command, such as "say hi", is forwarded as is.
        String grant = "effect give @s jujutsucraft:double_jump_effect infinite 0 true";
        TestSupport.RecordingCommands commands = new TestSupport.RecordingCommands();
        DomainTestSupport.grant(p, "dordalin", "sorcerer_grade_special_3");
        TestSupport.invoke(mixin, "jja$rewriteDoubleJumpGrantForFallbackOnly", commands, p.m_20203_(), grant, p);
        p.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        TestSupport.invoke(mixin, "jja$rewriteDoubleJumpGrantForFallbackOnly", commands, p.m_20203_(), grant, p);
        TestSupport.invoke(mixin, "jja$rewriteDoubleJumpGrantForFallbackOnly", commands, p.m_20203_(), "say hi", p);
        assertEquals(List.of(grant, "effect give @s jujutsucraft:double_jump_effect infinite 2 true", "say hi"), commands.lines);
    }

    // Sukuna's crouching Cleave: a sneaking Sukuna whose tick runs Nanami's collapse (skill 1306) gets Cleave (skill
    // 106) instead; standing, or another technique, keeps the collapse.
    @Test
    void sneakingSukunaCleavesInsteadOfCollapse() {
        Class<?> mixin = CursedTechniqueOnPotionActivetick2ProcedureMixin.class;
        String hook = "jja$preventNanamiCollapseForSukunaCrouch";
        ServerPlayer p = player("mx4cleave", 1);
        // Skill 1306 is the value the hook reacts to; each call passes the level, three zero
        // coordinates and the player, as the host procedure does.
        p.getPersistentData().m_128347_("skill", 1306);
        assertFalse(TestSupport.inject(mixin, hook, level(), 0.0, 0.0, 0.0, p).isCancelled());
        p.m_20260_(true);
        // Sneaking with technique 13 is still not cancelled, which shows the hook checks the
        // technique as well as sneaking.
        vars(p).PlayerCurseTechnique = 13;
        assertFalse(TestSupport.inject(mixin, hook, level(), 0.0, 0.0, 0.0, p).isCancelled());
        vars(p).PlayerCurseTechnique = 1;
        // Sneaking with technique 1 cancels the host step, and the hook rewrites skill to 106 in
        // the player's persistent data.
        assertTrue(TestSupport.inject(mixin, hook, level(), 0.0, 0.0, 0.0, p).isCancelled());
        assertEquals(106, p.getPersistentData().m_128459_("skill"));
    }

    /** Runs a Mahito technique's HEAD, its body spawns through the redirect, and its RETURN; returns what was added. */
    private static List<Boolean> cast(Class<?> mixin, Entity caster, int bodies) {
        // Soul Isomer's host procedure takes only the level and the entity, while the other three
        // take the level, three coordinates and the entity, so the HEAD and RETURN arguments are
        // built to match.
        Object[] head = mixin == TechniquePolymorphicSoulIsomerProcedureMixin.class
                ? new Object[] {level(), caster} : new Object[] {level(), 0.0, 0.0, 0.0, caster};
        // Skill 1507 and cnt1 4 stand for an active cast, so the test can see whether the RETURN
        // hook resets both to 0.
        caster.getPersistentData().m_128347_("skill", 1507);
        caster.getPersistentData().m_128347_("cnt1", 4);
        // jja$init and jja$cleanup surround the redirect calls, as the host procedure's HEAD and
        // RETURN would.
        TestSupport.inject(mixin, "jja$init", head);
        List<Boolean> added = new ArrayList<>();
        for (int i = 0; i < bodies; i++) {
            Entity body = JujutsucraftModEntities.SEA_SERPENT_MINI.get().m_20615_(level());
            // Each body is put 50 blocks above the caster and discarded at once; only the
            // redirect's boolean is kept, and true means the body was allowed to spawn.
            body.m_6034_(caster.m_20185_(), caster.m_20186_() + 50, caster.m_20189_());
            added.add((Boolean) TestSupport.invoke(mixin, "jja$consumeHumanStock", level(), body));
            body.m_146870_();
        }
        TestSupport.inject(mixin, "jja$cleanup", head);
        return added;
    }

    /**
     * Adds up the counts of every non-empty HUMAN_STOCK stack in all inventory slots, so stock
     * split across stacks is counted in full.
     */
    private static int stock(Player p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == JujutsucraftModItems.HUMAN_STOCK.get()) n += s.m_41613_();
        }
        return n;
    }

    // Mahito's human stock (covers MahitoGun, TechniqueBodyRepel and TechniqueBodyRepelSingle at one stock a body and
    // TechniquePolymorphicSoulIsomer at three): each body a player's technique spawns takes its stock; without it the
    // body is not spawned, and a cast that spawned nothing ends the technique (skill and cnt1 reset). Creative players
    // and other casters pay nothing.
    @Test
    void mahitoBodiesCostHumanStock() {
        // Each mixin gets a fresh player holding exactly one body's cost. The first body takes all
        // of it and the second is refused, giving [true, false] with 0 stock left.
        for (Class<?> mixin : List.of(MahitoGunProcedureMixin.class, TechniqueBodyRepelProcedureMixin.class,
                TechniqueBodyRepelSingleProcedureMixin.class, TechniquePolymorphicSoulIsomerProcedureMixin.class)) {
            int cost = mixin == TechniquePolymorphicSoulIsomerProcedureMixin.class ? 3 : 1;
            ServerPlayer mahito = player("mx4stock", 15);
            mahito.m_150109_().m_36054_(new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), cost));
            assertEquals(List.of(true, false), cast(mixin, mahito, 2), mixin.getSimpleName());
            assertEquals(0, stock(mahito));
            // Skill stays 1507 because one body spawned in that cast.
            assertEquals(1507, mahito.getPersistentData().m_128459_("skill"), "a body was spawned");
            // A cast with no stock spawns nothing, and its RETURN resets skill and cnt1 to 0.
            assertEquals(List.of(false), cast(mixin, mahito, 1), mixin.getSimpleName());
            assertEquals(0, mahito.getPersistentData().m_128459_("skill"));
            assertEquals(0, mahito.getPersistentData().m_128459_("cnt1"));
            // Creative mode spawns for free with an empty inventory, and a mob caster 300 blocks
            // away also spawns without paying.
            mahito.f_8941_.m_143473_(GameType.CREATIVE);
            assertEquals(List.of(true), cast(mixin, mahito, 1));
            assertEquals(List.of(true), cast(mixin, mob(mahito, 0, 300), 1));
        }
        // Soul Isomer with less than its three stock spawns nothing and takes none of it.
        ServerPlayer mahito = player("mx4short", 15);
        // Two stock against Soul Isomer's cost of three refuses the body and leaves the stock at
        // 2, so the cost is taken whole or not at all.
        mahito.m_150109_().m_36054_(new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 2));
        assertEquals(List.of(false), cast(TechniquePolymorphicSoulIsomerProcedureMixin.class, mahito, 1));
        assertEquals(2, stock(mahito));
    }

    // Mahito's kills: besides the host's human tag, a killed sorcerer, curse user or character is transfigured, but
    // never a cursed spirit or shikigami, nor a victim at least as strong (Strength x 1.2) as Idle Transfiguration's
    // caster; a transfigured body is marked as recent.
    @Test
    void mahitoTransfiguresSorcerersButNotSpiritsOrTheStrong() {
        Class<?> mixin = MahitoThisEntityKillsAnotherOneProcedureMixin.class;
        // The forge:human entity-type tag the host checks; the redirect answers whether the victim
        // counts as having it.
        TagKey<EntityType<?>> human = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "human"));
        ServerPlayer mahito = player("mx4kill", 15);
        LivingEntity victim = mob(mahito, 3, 0);
        // Each check stores the victim and killer, asks the tag redirect, and clears the stored
        // pair in finally, so a failed call never leaves a victim stored for the next check.
        java.util.function.BooleanSupplier transfigured = () -> {
            TestSupport.inject(mixin, "jja$storeVictim", level(), victim, mahito);
            try {
                return (boolean) TestSupport.invoke(mixin, "jja$extendHumanTag", victim.m_6095_(), human);
            } finally {
                TestSupport.inject(mixin, "jja$clearVictim", level(), victim, mahito);
            }
        };
        // The plain mob carries no sorcerer flag, so it is not transfigured.
        assertFalse(transfigured.getAsBoolean());
        victim.getPersistentData().m_128379_("JujutsuSorcerer", true);
        assertTrue(transfigured.getAsBoolean());
        // Skill 1505 brings in the Strength comparison; with equal Strength the victim counts as
        // at least as strong and is refused.
        mahito.getPersistentData().m_128347_("skill", 1505);
        assertFalse(transfigured.getAsBoolean(), "equal Strength");
        // Strength at amplifier 1 on the killer puts the victim below the limit, so it is
        // transfigured again.
        mahito.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1000, 1));
        assertTrue(transfigured.getAsBoolean());
        // The CursedSpirit flag excludes the victim even though its sorcerer flag is still set.
        victim.getPersistentData().m_128379_("CursedSpirit", true);
        assertFalse(transfigured.getAsBoolean());

        Entity body = JujutsucraftModEntities.SEA_SERPENT_MINI.get().m_20615_(level());
        body.m_6034_(mahito.m_20185_(), mahito.m_20186_(), mahito.m_20189_() + 5);
        TestSupport.inject(mixin, "jja$storeVictim", level(), victim, mahito);
        // While a victim is stored, the spawn hook returns true and marks the body with
        // jjaddon_transfigured_recent.
        assertEquals(true, TestSupport.invoke(mixin, "jja$tagTransfiguredHuman", level(), body));
        TestSupport.inject(mixin, "jja$clearVictim", level(), victim, mahito);
        assertTrue(body.getPersistentData().m_128471_("jjaddon_transfigured_recent"));
        body.m_146870_();
        victim.m_146870_();
    }

    /**
     * Spawns a projection frame dz blocks from owner, linked through the OWNER_UUID string that
     * framesOf matches, and carrying NameRanged_ranged.
     */
    private static Entity frame(ServerPlayer owner, double dz, double nameRanged) {
        Entity f = place(JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get().m_20615_(level()), owner, 0, dz);
        f.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        f.getPersistentData().m_128347_("NameRanged_ranged", nameRanged);
        return f;
    }

    private static List<Entity> framesOf(ServerPlayer owner) {
        List<Entity> out = new ArrayList<>();
        // Collects projection-sorcery entities within 1024 blocks of owner whose OWNER_UUID
        // matches; the fast-frame loop indexes the result in the order it is returned.
        for (Entity e : level().m_6249_(owner, owner.m_20191_().m_82400_(1024), e -> e.m_6095_() == JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get()
                && owner.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")))) out.add(e);
        return out;
    }

    // Naoya's projection sorcery: the first freeze of another entity in a cast removes the caster's frames and turns
    // the caster toward it; with the fast-frame option a fresh cast lays all twenty frames along the look at once.
    @Test
    void projectionSorceryFreezeContactAndFastFrames() {
        Class<?> mixin = SkillProjectionSorceryProcedureMixin.class;
        ServerPlayer naoya = player("mx4naoya", 19);
        frame(naoya, 2, 0);
        LivingEntity target = mob(naoya, 5, 0);
        MobEffectInstance freeze = new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 30, 0);
        // Within a stored context, the caster freezing itself leaves its frame, so only another
        // entity's freeze counts as contact.
        TestSupport.inject(mixin, "jja$storeContext", level(), naoya);
        TestSupport.invoke(mixin, "jja$onFreezeAppliedObf", naoya, new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 30, 0));
        assertEquals(1, framesOf(naoya).size(), "the caster's own freeze");
        // Freezing the target at +5 on the x axis returns true and keeps the effect on the target.
        // It also removes the frame and sets the caster's yaw to -90, facing +X.
        assertEquals(true, TestSupport.invoke(mixin, "jja$onFreezeAppliedObf", target, freeze));
        assertTrue(target.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get()));
        assertEquals(0, framesOf(naoya).size());
        assertEquals(-90F, naoya.m_146908_(), 0.01F);
        // A second freeze in the same cast leaves the newer frame, because contact triggers once a
        // cast until clearContext.
        Entity later = frame(naoya, 3, 0);
        TestSupport.invoke(mixin, "jja$onFreezeAppliedObf", mob(naoya, -5, 0), freeze);
        assertFalse(later.m_213877_(), "one contact a cast");
        TestSupport.inject(mixin, "jja$clearContext", level(), naoya);
        later.m_146870_();
        target.m_146870_();

        // cnt1, cnt2, NameRanged and the x/y/z_pos anchor are the cast state the hook reads; yaw 0
        // looks along +Z.
        naoya.getPersistentData().m_128347_("cnt1", 2);
        naoya.getPersistentData().m_128347_("cnt2", 3);
        naoya.getPersistentData().m_128347_("NameRanged", 7);
        naoya.getPersistentData().m_128347_("x_pos", naoya.m_20185_());
        naoya.getPersistentData().m_128347_("y_pos", naoya.m_20186_());
        naoya.getPersistentData().m_128347_("z_pos", naoya.m_20189_());
        naoya.m_146922_(0);
        Entity first = frame(naoya, 3, 7);
        // Without JJA_CT_NAOYA, the store and clear pair leaves the existing frame alone.
        TestSupport.inject(mixin, "jja$storeContext", level(), naoya);
        TestSupport.inject(mixin, "jja$clearContext", level(), naoya);
        assertFalse(first.m_213877_(), "fast frames off");
        // With the option set, the same pair removes the earlier frame and lays twenty frames,
        // FRAME1 to FRAME20. Their cnt5 values run from 1 to 20, and their z_pos never decreases.
        PlayerPersistentData.setBoolean(naoya, "JJA_CT_NAOYA", true);
        TestSupport.inject(mixin, "jja$storeContext", level(), naoya);
        TestSupport.inject(mixin, "jja$clearContext", level(), naoya);
        assertTrue(first.m_213877_());
        List<Entity> frames = framesOf(naoya);
        assertEquals(20, frames.size());
        double lastZ = Double.NEGATIVE_INFINITY;
        for (int i = 1; i <= 20; i++) {
            Entity f = frames.get(i - 1);
            assertEquals("FRAME" + i, f.m_7755_().getString());
            assertEquals(i, f.getPersistentData().m_128459_("cnt5"));
            assertTrue(f.getPersistentData().m_128459_("z_pos") >= lastZ, "along the look (+Z)");
            lastZ = f.getPersistentData().m_128459_("z_pos");
        }
        frames.forEach(Entity::m_146870_);
    }

    // Hanami's flower offering: more ground counts as grass and more plants as leaves, replaceable plants take
    // flowers, crops and vines, and leaves take the vanilla leaf blocks beside the tag.
    @Test
    void hanamiAcceptsMoreGroundAndPlants() {
        Class<?> mixin = HanamiFlowerOfferingProcedureMixin.class;
        // A far-off position keeps these block swaps away from anything else in the level.
        BlockPos pos = BlockPos.m_274561_(-25000, 70, -25000);
        // Places the block and returns the block that the grass-like redirect reports for that
        // position.
        java.util.function.Function<Block, Block> seen = b -> {
            level().m_46597_(pos, b.m_49966_());
            return ((BlockState) TestSupport.invoke(mixin, "jja$hanamiTreatGrassLikeAsGrass", level(), pos)).m_60734_();
        };
        assertSame(Blocks.f_50440_, seen.apply(Blocks.f_50599_));
        assertSame(Blocks.f_50050_, seen.apply(Blocks.f_152544_));
        assertSame(Blocks.f_50051_, seen.apply(Blocks.f_50051_));
        // The position is reset after the three checks.
        level().m_46597_(pos, Blocks.f_50016_.m_49966_());

        String tags = "jja$extendHanamiAbsorbableBlockTags";
        TagKey<Block> plants = blockTag("replaceable_plants"), leaves = blockTag("leaves"), dirt = blockTag("dirt");
        // A fresh block with only the flowers tag counts under replaceable_plants but not under
        // leaves.
        BlockState flower = new Block(BlockBehaviour.Properties.m_284310_()).addTag(blockTag("flowers")).m_49966_();
        assertEquals(true, TestSupport.invoke(mixin, tags, flower, plants));
        assertEquals(false, TestSupport.invoke(mixin, tags, flower, leaves));
        // The vanilla block f_271115_ counts as leaves, but the extension does not carry it over
        // to dirt or replaceable_plants.
        assertEquals(true, TestSupport.invoke(mixin, tags, Blocks.f_271115_.m_49966_(), leaves));
        assertEquals(false, TestSupport.invoke(mixin, tags, Blocks.f_271115_.m_49966_(), dirt));
        assertEquals(false, TestSupport.invoke(mixin, tags, Blocks.f_271115_.m_49966_(), plants));
    }

    /**
     * Builds a minecraft-namespace block tag key from a path.
     */
    private static TagKey<Block> blockTag(String path) {
        return TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    // Ranta's eye and Dismantle: a player's Ranta eye has no 200-tick limit; Dismantle charges to 20 divided by Zone
    // (1.2 + 0.1 per amplifier) for a living caster.
    @Test
    void rantaUnlimitedAndDismantleChargeUnderZone() {
        ServerPlayer p = player("mx4ranta", 1);
        LivingEntity mob = mob(p, 0, 400);
        // For a player the 200-tick stop becomes Double.MAX_VALUE, so the eye never times out; for
        // the mob caster, 200 comes back unchanged.
        assertEquals(Double.MAX_VALUE, TestSupport.invoke(SkillRantaEyeProcedureMixin.class, "jja$removeRantaEyeAutoStopAfter200Ticks", 200.0, level(), p));
        assertEquals(200.0, TestSupport.invoke(SkillRantaEyeProcedureMixin.class, "jja$removeRantaEyeAutoStopAfter200Ticks", 200.0, level(), mob));
        String hook = "jja$modifyDismantleChargeThreshold";
        // Without Zone the threshold of 20 is returned unchanged.
        assertEquals(20.0, TestSupport.invoke(DismantleProcedureMixin.class, hook, 20.0, level(), 0.0, 0.0, 0.0, p));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 1000, 2));
        // Zone at amplifier 2 gives a divisor of 1.2 + 0.1 × 2 = 1.4, so the threshold is 20 / 1.4
        // ≈ 14.29.
        assertEquals(20 / 1.4, (double) TestSupport.invoke(DismantleProcedureMixin.class, hook, 20.0, level(), 0.0, 0.0, 0.0, p), 1e-9);
        mob.m_146870_();
    }
}
