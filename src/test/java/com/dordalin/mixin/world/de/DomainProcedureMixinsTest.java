/*
 * Checks the per-domain mixin hooks by reflection. Class lists group the mixins that share a hook
 * name, and each test loops the same checks over every mixin in a group. The at helper runs a HEAD
 * or RETURN injector with whichever argument list the injector declares. Build-speed, radius and
 * summon calls are bracketed between jja$head and jja$return, since the remap stops once RETURN
 * has run. RecordingCommands captures commands instead of running them, and the remaining hooks
 * are checked with entities built directly from their entity types.
 */
package com.dordalin.mixin.world.de;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.mixin.de.ChosoDomainActiveProcedureMixin;
import com.dordalin.mixin.de.CoffinoftheIronMountainActiveProcedureMixin;
import com.dordalin.mixin.de.SelfEmbodimentOfPerfectionActiveProcedureMixin;
import com.dordalin.mixin.de.TakumaInoDomainExpansionActiveProcedureMixin;
import com.dordalin.mixin.de.TimeCellMoonPalaceActiveProcedureMixin;
import com.dordalin.mixin.de.TsukumoDomainExpansionActiveProcedureMixin;
import com.dordalin.mixin.de.UraumeDomainActiveProcedureMixin;
import com.dordalin.mixin.de.WombProfusionActiveProcedureMixin;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The per-domain procedure hooks (build speed, radius, summons, Yuta, Deadly Sentencing, Skandha, Unlimited Void). */
class DomainProcedureMixinsTest {
    /** The ten domain-expansion procedures whose cnt1 reads are remapped for build speed. */
    private static final List<Class<?>> BUILD_SPEED = List.of(AngelDomainExpansionProcedureMixin.class,
            InumakiDomainExpansionProcedureMixin.class, IshigoriDomainExpansionProcedureMixin.class,
            ItadoriDomainExpansionProcedureMixin.class, JinichiDomainProcedureMixin.class,
            KugisakiDomainExpansionProcedureMixin.class, MeimeiDomainExpansionProcedureMixin.class,
            NanamiDomainExpansionProcedureMixin.class, TsukumoDomainExpansionProcedureMixin.class,
            WombProfusionProcedureMixin.class);
    /** The eight domain-radius mixins in mixin/de. */
    private static final List<Class<?>> RADIUS = List.of(ChosoDomainActiveProcedureMixin.class,
            CoffinoftheIronMountainActiveProcedureMixin.class, SelfEmbodimentOfPerfectionActiveProcedureMixin.class,
            TakumaInoDomainExpansionActiveProcedureMixin.class, TimeCellMoonPalaceActiveProcedureMixin.class,
            TsukumoDomainExpansionActiveProcedureMixin.class, UraumeDomainActiveProcedureMixin.class,
            WombProfusionActiveProcedureMixin.class);
    /** The procedures whose summon commands pass through the radius-scaling redirect. */
    private static final List<Class<?>> SUMMON = List.of(IshigoriDomainExpansionProcedureMixin.class,
            KugisakiDomainExpansionProcedureMixin.class, JinichiDomainProcedureMixin.class,
            DeadlySentencingActiveProcedureMixin.class, GraveyardDomainActiveProcedureMixin.class,
            IdleDeathGambleProcedureMixin.class, KurourushiDomainExpansionActiveProcedureMixin.class,
            MeimeiDomainActiveProcedureMixin.class, RozetsuDomainExpansionActiveProcedureMixin.class);

    /** Runs a HEAD or RETURN injector with the arguments of its target's execute (world, [x, y, z,] entity). */
    static void at(Class<?> mixin, String injector, Entity entity) {
        // Every injector run through this helper gets the same server level.
        ServerLevel level = TestSupport.server().m_129783_();
        for (Method m : mixin.getDeclaredMethods()) {
            if (!m.getName().equals(injector)) continue;
            // A three-parameter injector gets only the level and the entity. Any other count gets
            // the entity's x, y and z in between.
            if (m.getParameterCount() == 3) TestSupport.inject(mixin, injector, level, entity);
            else TestSupport.inject(mixin, injector, level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
            // Only the first method with a matching name is run; overloads are not tried.
            return;
        }
        // A hook name the class does not declare fails the test here instead of passing without
        // running anything.
        throw new IllegalArgumentException(mixin.getSimpleName() + " has no " + injector);
    }

    /**
     * The same value goes under cnt1 and cnt2, so one tag can show that cnt1 is remapped while
     * other keys are not.
     */
    private static CompoundTag cnt1(double value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("cnt1", value);
        tag.m_128347_("cnt2", value);
        return tag;
    }

    /**
     * Calls the redirect that replaces the procedure's tag read and returns the value the
     * procedure would see for that key.
     */
    private static double read(Class<?> mixin, CompoundTag tag, String key) {
        return (double) TestSupport.invoke(mixin, "jja$accelerateEntityPlacementCnt1", tag, key);
    }

    /** Records the commands a redirect hands to Commands instead of running them. */
    static final class RecordingCommands extends Commands {
        final List<String> lines = new ArrayList<>();

        RecordingCommands() { super(CommandSelection.DEDICATED); }

        @Override
        public int m_230957_(CommandSourceStack source, String command) {
            lines.add(command);
            return 7;
        }
    }

    // Under Zone the cnt1 read that places the domain's entities fires once at the scaled threshold (34).
    @Test
    void buildSpeedFiresEntityPlacementOnceUnderZone() {
        ServerPlayer caster = TestSupport.player("mx2build");
        for (Class<?> mixin : BUILD_SPEED) {
            // Zone is removed at the start of each pass, since the previous class's pass leaves it
            // on the caster.
            caster.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            at(mixin, "jja$head", caster);
            assertEquals(25.0, read(mixin, cnt1(25), "cnt1"), mixin.getSimpleName() + ": no Zone, no remap");

            // Zone amplifier 2 gives a factor of 1.4: 24 * 1.4 = 33.6 stays under 34, while 25 *
            // 1.4 = 35 crosses it and is read as 34.
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 200, 2));
            assertEquals(24.0, read(mixin, cnt1(24), "cnt1"), mixin.getSimpleName());       // 24 * 1.4 < 34
            assertEquals(34.0, read(mixin, cnt1(25), "cnt1"), mixin.getSimpleName());       // 25 * 1.4 crosses 34
            assertEquals(25.0, read(mixin, cnt1(25), "cnt2"), mixin.getSimpleName());       // other keys untouched
            // Once the placement has fired, a raw 34 comes back as 35, so the procedure never sees
            // 34 a second time.
            assertEquals(35.0, read(mixin, cnt1(34), "cnt1"), mixin.getSimpleName() + ": no second trigger");
            // A read of 0 starts a new cycle and clears the fired mark, so 34 can fire again on
            // the next line.
            assertEquals(0.0, read(mixin, cnt1(0), "cnt1"), mixin.getSimpleName());         // new cycle clears it
            assertEquals(34.0, read(mixin, cnt1(34), "cnt1"), mixin.getSimpleName());

            at(mixin, "jja$return", caster);
            assertEquals(25.0, read(mixin, cnt1(25), "cnt1"), mixin.getSimpleName() + ": no caster after RETURN");
        }
    }

    // Every radius read in the domain procedures takes the configured radius, not the map variable.
    @Test
    void domainRadiusFollowsConfig() {
        ServerPlayer caster = TestSupport.player("mx2radius");
        ServerLevel level = caster.m_284548_();
        JujutsucraftModVariables.MapVariables vars = JujutsucraftModVariables.MapVariables.get(level);
        // The map variables belong to the level shared with other tests, so the old radius is
        // saved and restored in finally.
        double saved = vars.DomainExpansionRadius;
        try {
            vars.DomainExpansionRadius = 30;
            List<Class<?>> all = new ArrayList<>(RADIUS);
            all.addAll(BUILD_SPEED);
            all.addAll(SUMMON);
            all.addAll(List.of(AuthenticMutualLoveActiveProcedureMixin.class, HorizonOfTheCaptivatingSkandhaActiveProcedureMixin.class,
                    UnlimitedVoidActiveProcedureMixin.class));
            for (Class<?> mixin : all) {
                at(mixin, "jja$head", caster);
                // With the map radius set to 30, every hook still returns 22, which shows that the
                // map value is ignored.
                assertEquals(22.0, (double) TestSupport.invoke(mixin, "jja$domainRadius", vars), mixin.getSimpleName());
                at(mixin, "jja$return", caster);
            }
            // The open-barrier rule: a non-positive base falls back to the map variable, only with a caster.
            assertEquals(30.0, OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(0, caster));
            assertEquals(0.0, OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(0, null));
            assertEquals(12.0, OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(12, caster));
            // Chimera's stored range and Unlimited Void's particle speed keep their size at the default radius.
            assertEquals(17.0, (double) TestSupport.invoke(ChimeraShadowGardenActiveProcedureMixin.class,
                    "jja$scaleRangeForOpenBarrier", 17.0, level, 0.0, 0.0, 0.0, caster));
            assertEquals(2.0, (double) TestSupport.invoke(UnlimitedVoidActiveProcedureMixin.class,
                    "jja$scaleUnlimitedVoidParticleSpeed", 2.0));
        } finally {
            vars.DomainExpansionRadius = saved;
        }
    }

    // Summon commands of the domains still run (at the configured radius their text is kept); a null source runs nothing.
    @Test
    void domainSummonsRunThroughTheRedirect() {
        ServerPlayer caster = TestSupport.player("mx2summon");
        CommandSourceStack source = caster.m_20203_();
        // The summon text is chosen so the recorded line can be compared verbatim against what the
        // redirect forwards.
        String summon = "summon jujutsucraft:sea_serpent_mini 10 64 -8 {NoAI:1b}";
        for (Class<?> mixin : SUMMON) {
            RecordingCommands commands = new RecordingCommands();
            at(mixin, "jja$head", caster);
            // Both the summon and an unrelated command are forwarded, and the recorder's return
            // value of 7 passes back unchanged.
            assertEquals(7, TestSupport.invoke(mixin, "jja$scaleDomainSummon", commands, source, summon), mixin.getSimpleName());
            assertEquals(7, TestSupport.invoke(mixin, "jja$scaleDomainSummon", commands, source, "kill @e"), mixin.getSimpleName());
            assertEquals(List.of(summon, "kill @e"), commands.lines, mixin.getSimpleName());
            // Kugisaki's redirect is left out of the null-source check.
            if (mixin != KugisakiDomainExpansionProcedureMixin.class) {
                // A null source returns 0 and records nothing, so the list still holds only the
                // first two lines.
                assertEquals(0, TestSupport.invoke(mixin, "jja$scaleDomainSummon", commands, null, summon), mixin.getSimpleName());
                assertEquals(2, commands.lines.size(), mixin.getSimpleName());
            }
            at(mixin, "jja$return", caster);
        }
    }

    // Yuta's domain gathers dust from summons into blocks, spends it on more swords, and skips copied techniques
    // the auto-attack can't use.
    @Test
    void authenticMutualLoveDustSwordsAndCopiedTechniques() {
        Class<?> mixin = AuthenticMutualLoveActiveProcedureMixin.class;
        ServerPlayer caster = TestSupport.player("mx2yuta");
        ServerLevel level = caster.m_284548_();
        // The caster is moved to its own spot so that the block placed at its feet, and removed in
        // finally, touches no other test.
        caster.m_6021_(4000.5, 90, 4000.5);
        BlockPos pos = caster.m_20183_();
        RecordingCommands commands = new RecordingCommands();
        try {
            at(mixin, "jja$head", caster);
            // Amplifier 1 is needed before any dust is collected, as the amplifier-0 case at the
            // end shows.
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 1));
            TestSupport.invoke(mixin, "jja$accumulateDustOnDomainSummon", commands, caster.m_20203_(), "summon x 1 2 3");
            // While the caster's block is air, a summon adds no dust.
            assertEquals(0.0, caster.getPersistentData().m_128459_("dust_amount"), "summon into air");
            level.m_46597_(pos, Blocks.f_50440_.m_49966_());
            TestSupport.invoke(mixin, "jja$accumulateDustOnDomainSummon", commands, caster.m_20203_(), "summon x 1 2 3");
            TestSupport.invoke(mixin, "jja$accumulateDustOnDomainSummon", commands, caster.m_20203_(), "say hi");
            // With grass at the caster's block, the summon adds 1 dust and the non-summon "say hi"
            // adds none.
            assertEquals(1.0, caster.getPersistentData().m_128459_("dust_amount"));
            caster.getPersistentData().m_128347_("dust_amount", 199.5);
            TestSupport.invoke(mixin, "jja$accumulateDustOnDomainSummon", commands, caster.m_20203_(), "summon x 1 2 3");
            // 199.5 + 1 would be 200.5, but dust stops at 200.
            assertEquals(200.0, caster.getPersistentData().m_128459_("dust_amount"), "capped");
            // Every line is forwarded in order, whether or not it added dust.
            assertEquals(List.of("summon x 1 2 3", "summon x 1 2 3", "say hi", "summon x 1 2 3"), commands.lines);

            caster.getPersistentData().m_128347_("dust_amount", 100);
            // With 100 dust, 2.2 becomes ceil(2.2) = 3, then 3 * 1.5 = 4.5, and all the dust is
            // spent.
            assertEquals(4.5, (double) TestSupport.invoke(mixin, "jja$scaleSwordSummonCount", 2.2)); // ceil 3 * 1.5
            assertEquals(0.0, caster.getPersistentData().m_128459_("dust_amount"), "dust spent");
            // With no dust left, only the ceiling is applied: 3.
            assertEquals(3.0, (double) TestSupport.invoke(mixin, "jja$scaleSwordSummonCount", 2.2));

            caster.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
            TestSupport.invoke(mixin, "jja$accumulateDustOnDomainSummon", commands, caster.m_20203_(), "summon x 1 2 3");
            assertEquals(0.0, caster.getPersistentData().m_128459_("dust_amount"), "lowest domain level adds none");
        } finally {
            at(mixin, "jja$return", caster);
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }

        // Items with skills 510, 215 and 221 (the last named nue), one with skill 0, and a
        // non-copied nail cover the cases the filter must tell apart.
        ItemStack summonless = copied(510, ""), domainSkill = copied(215, ""), shikigami = copied(221, "nue"),
                noSkill = copied(0, ""), other = new ItemStack(JujutsucraftModItems.NAIL.get());
        List<ItemStack> slots = List.of(summonless, domainSkill, shikigami, noSkill, other);
        IItemHandler handler = new IItemHandler() {
            public int getSlots() { return slots.size(); }
            public ItemStack getStackInSlot(int slot) { return slots.get(slot); }
        };
        // Only slot 0, skill 510 with no shikigami name, is replaced by an empty stack.
        assertTrue(((ItemStack) TestSupport.invoke(mixin, "jja$skipUnusableCopiedTechniqueForAutoAttack", handler, 0)).m_41619_());
        for (int slot = 1; slot < slots.size(); slot++) {
            // Every other slot returns its own stack instance, not a copy.
            assertSame(slots.get(slot), TestSupport.invoke(mixin, "jja$skipUnusableCopiedTechniqueForAutoAttack", handler, slot));
        }
    }

    /**
     * Builds a copied-technique item carrying the given skill number and SHIKIGAMI_NAME string in
     * its tag.
     */
    private static ItemStack copied(double skill, String shikigami) {
        ItemStack stack = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
        stack.m_41784_().m_128347_("skill", skill);
        stack.m_41784_().m_128359_("SHIKIGAMI_NAME", shikigami);
        return stack;
    }

    // Deadly Sentencing also reaches targets without cursed energy, but never a fully physically gifted one.
    @Test
    void deadlySentencingReachesNoCursePowerTargets() {
        Class<?> mixin = DeadlySentencingActiveProcedureMixin.class;
        ServerPlayer owner = TestSupport.player("mx2judge");
        ServerLevel level = owner.m_284548_();
        // This entity type carries the forge:no_curse_power tag, which the hook checks on the
        // target's type.
        EntityType<JujutsucraftModEntities.HostMob> noCe = new EntityType<>(JujutsucraftModEntities.HostMob::new, "mx2_no_ce", 0.6F, 1.8F)
                .standInTag(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "no_curse_power")));
        LivingEntity gifted = noCe.m_20615_(level);
        LivingEntity plain = JujutsucraftModEntities.SUKUNA.get().m_20615_(level);
        String name = "jja$deadlySentencingAffectsNoCursePowerTargets";

        assertEquals(true, TestSupport.invoke(mixin, name, level, owner, plain), "the host's own check still counts");
        // With no owner, an untagged target is not reached.
        assertEquals(false, TestSupport.invoke(mixin, name, level, null, plain));
        assertEquals(true, TestSupport.invoke(mixin, name, level, null, gifted));
        gifted.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 200, 3));
        // A physical-gifted effect at amplifier 3 still lets the target be reached.
        assertEquals(true, TestSupport.invoke(mixin, name, level, null, gifted));
        gifted.m_21195_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
        gifted.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 200, 4));
        // At amplifier 4 the gifted target is excluded.
        assertEquals(false, TestSupport.invoke(mixin, name, level, null, gifted));
    }

    // Horizon of the Captivating Skandha sends a mini sea serpent from 4 blocks inside its edge every second tick.
    @Test
    void skandhaSpawnsMiniSerpentsOnEvenDomainTicks() {
        Class<?> mixin = HorizonOfTheCaptivatingSkandhaActiveProcedureMixin.class;
        ServerPlayer caster = TestSupport.player("mx2skandha");
        ServerLevel level = caster.m_284548_();
        // The domain center is (100, 70, -50), which the spawn distance below is measured from.
        caster.getPersistentData().m_128347_("x_pos_doma", 100);
        caster.getPersistentData().m_128347_("y_pos_doma", 70);
        caster.getPersistentData().m_128347_("z_pos_doma", -50);
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 2));

        assertEquals(0, spawned(mixin, caster).size(), "no domain expansion effect");
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
        List<Entity> serpents = spawned(mixin, caster);
        assertEquals(1, serpents.size());
        LivingEntity serpent = (LivingEntity) serpents.get(0);
        // The serpent lands 18 blocks horizontally from the center, at the center's height.
        assertEquals(18.0, Math.hypot(serpent.m_20185_() - 100, serpent.m_20189_() + 50), 1e-6);
        assertEquals(70.0, serpent.m_20186_());
        assertEquals(14.0F, serpent.m_21223_());
        assertTrue(serpent.getPersistentData().m_128471_("DomainAttack"));
        // The serpent is discarded so it does not remain in the level.
        serpent.m_146870_();

        // A start tick one tick in the past makes the elapsed domain time odd, so nothing spawns.
        caster.getPersistentData().m_128356_("jjt_domain_start_tick", level.m_46467_() - 1);
        assertEquals(0, spawned(mixin, caster).size(), "odd domain tick");
        caster.getPersistentData().m_128356_("jjt_domain_start_tick", level.m_46467_());
        // An even tick with Failed set still spawns nothing.
        caster.getPersistentData().m_128379_("Failed", true);
        assertEquals(0, spawned(mixin, caster).size(), "failed domain");
    }

    /**
     * Takes a snapshot of the level's entities, runs the hook, and returns only the new mini sea
     * serpents.
     */
    private static List<Entity> spawned(Class<?> mixin, ServerPlayer caster) {
        ServerLevel level = caster.m_284548_();
        EntityType<?> type = JujutsucraftModEntities.SEA_SERPENT_MINI.get();
        List<Entity> before = level.standInEntities();
        at(mixin, "jja$autoSmallFishShikigami", caster);
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.standInEntities()) if (e.m_6095_() == type && !before.contains(e)) out.add(e);
        return out;
    }

    // Unlimited Void's brain damage passes over cursed spirits and reaches everyone else.
    @Test
    void unlimitedVoidSparesCursedSpiritsFromBrainDamage() {
        Class<?> mixin = UnlimitedVoidActiveProcedureMixin.class;
        ServerLevel level = TestSupport.server().m_129783_();
        LivingEntity spirit = JujutsucraftModEntities.SUKUNA.get().m_20615_(level);
        LivingEntity human = JujutsucraftModEntities.SUKUNA.get().m_20615_(level);
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        String name = "jja$skipBrainDamageForCursedSpirit";

        // For a cursed spirit the redirect returns false and leaves the brain damage off the
        // entity.
        assertEquals(false, TestSupport.invoke(mixin, name, spirit, new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 200)));
        assertFalse(spirit.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()));
        // Any other effect on the same spirit still goes through.
        assertEquals(true, TestSupport.invoke(mixin, name, spirit, new MobEffectInstance(MobEffects.f_19600_, 200)));
        assertEquals(true, TestSupport.invoke(mixin, name, human, new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 200)));
        // For an entity without the flag, the redirect returns true and the effect is applied.
        assertTrue(human.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()));
    }
}
