/*
 * Tests the colour override hook on the host's energy-colour procedure and the particle hooks in
 * other mixins that call that procedure. A player's override from PlayerPersistentData answers the
 * procedure only for values 0 to 5. Unset, out-of-range and non-player cases fall through to the
 * host's own body. The particle mixins call ReturnEnergyColorProcedure.execute directly, so
 * woven() loads a rewritten copy of each one whose calls go to wovenColor instead. wovenColor runs
 * the override hook first and the host body after it, the same order as in the game. The tests
 * then assert on the particle ids and particle types those copies return.
 */
package com.dordalin.mixin.entity.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.entity.combat.BulletCursePowerWhileBulletFlyingTickProcedureMixin;
import com.dordalin.mixin.item.particle.HanamiHandItemInHandTickProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Energy colour: ReturnEnergyColorProcedureMixin and the particles that follow it (bullets, Hanami, Jackpot). */
public class EnergyColorMixinsTest {
    /**
     * Slash-separated internal name, matched against the owner of each method-call instruction in
     * woven().
     */
    private static final String COLOR_PROCEDURE = "net/mcreator/jujutsucraft/procedures/ReturnEnergyColorProcedure";
    /**
     * This class's internal name, used as the new call owner; it must stay in step with the
     * package and class name, and wovenColor must stay public static with execute's parameter and
     * return types, because the rewrite keeps the opcode and descriptor.
     */
    private static final String SELF = "com/dordalin/mixin/entity/effect/EnergyColorMixinsTest";

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /** ReturnEnergyColorProcedure.execute as woven: the colour hook at HEAD, then the host's body unless it answered. */
    public static double wovenColor(Entity entity) {
        // null is the initial return value; when the hook cancels, its value is the answer and the
        // host body is skipped.
        CallbackInfoReturnable<Double> cir = TestSupport.injectReturnable(ReturnEnergyColorProcedureMixin.class,
                "jja$overrideCurseEnergyColor", null, entity);
        return cir.isCancelled() ? cir.getReturnValue() : ReturnEnergyColorProcedure.execute(entity);
    }

    /** A copy of the mixin whose calls to ReturnEnergyColorProcedure.execute reach the woven procedure, as in the game. */
    private static Class<?> woven(Class<?> mixin) {
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            // Flags 0: frames and max stack are copied, not recomputed, which holds because only
            // the owner and name of a call change, never the stack shape.
            ClassWriter out = new ClassWriter(0);
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, out) {
                @Override
                public MethodVisitor visitMethod(int access, String m, String desc, String sig, String[] ex) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, m, desc, sig, ex)) {
                        @Override
                        public void visitMethodInsn(int op, String owner, String name, String d, boolean itf) {
                            boolean color = owner.equals(COLOR_PROCEDURE);
                            // Only calls to the colour procedure are retargeted; every other
                            // instruction is copied as is.
                            super.visitMethodInsn(op, color ? SELF : owner, color ? "wovenColor" : name, d, itf);
                        }
                    };
                }
            }, 0);
            byte[] bytes = out.toByteArray();
            // A fresh child loader per call, whose parent is the mixin's own loader, defines a
            // separate class under the same name that still resolves the same host and helper
            // classes.
            return new ClassLoader(mixin.getClassLoader()) {
                Class<?> define() { return defineClass(mixin.getName(), bytes, 0, bytes.length); }
            }.define();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Energy colour: a player's override 0..5 answers the host's colour procedure; unset, 6 or a mob: the host's.
    @Test
    void colourOverrideAnswersTheHostProcedure() {
        ServerPlayer p = TestSupport.player("mx5colour");
        // A mob rather than a player, used for the not-a-player branch of the hook.
        LivingEntity mob = DomainTestSupport.mob(-5000, 64, 5000);
        Class<?> mixin = ReturnEnergyColorProcedureMixin.class;
        String hook = "jja$overrideCurseEnergyColor";
        // With no override set, the hook does not cancel, so the host procedure runs.
        assertFalse(TestSupport.injectReturnable(mixin, hook, 0.0, p).isCancelled(), "unset");
        PlayerPersistentData.setCurseEnergyColorOverride(p, 3);
        CallbackInfoReturnable<Double> cir = TestSupport.injectReturnable(mixin, hook, 0.0, p);
        assertTrue(cir.isCancelled());
        assertEquals(3.0, cir.getReturnValue());
        PlayerPersistentData.setCurseEnergyColorOverride(p, 0);
        // 0 is a valid override: it replaces the incoming 2.0, so zero is not treated as unset.
        assertEquals(0.0, TestSupport.injectReturnable(mixin, hook, 2.0, p).getReturnValue());
        PlayerPersistentData.setCurseEnergyColorOverride(p, 6);
        // 6 lies outside 0..5, so the hook leaves the call to the host.
        assertFalse(TestSupport.injectReturnable(mixin, hook, 0.0, p).isCancelled(), "out of range");
        assertFalse(TestSupport.injectReturnable(mixin, hook, 0.0, mob).isCancelled(), "not a player");
    }

    // Energy colour: bullets, Hanami's hand and Jackpot's particles take the player's colour (1 blue .. 5 purple).
    @Test
    void particlesFollowThePlayersColour() {
        ServerPlayer p = TestSupport.player("mx5particles");
        LivingEntity mob = DomainTestSupport.mob(-5000, 64, 5000);
        // Each particle hook is used through its rewritten copy, so its internal colour lookup
        // passes through the override hook.
        Class<?> bullet = woven(BulletCursePowerWhileBulletFlyingTickProcedureMixin.class);
        Class<?> hanami = woven(HanamiHandItemInHandTickProcedureMixin.class);
        Class<?> jackpot = woven(JackpotEffectStartedappliedProcedureMixin.class);
        Class<?> jackpotTick = woven(JackpotOnEffectActiveTickProcedureMixin.class);
        String orange = "jujutsucraft:particle_curse_power_orange";
        String bulletHook = "jja$replaceBulletCursedEnergyParticleId";
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();

        // With no override, the bullet hook returns the incoming id unchanged.
        assertEquals(orange, TestSupport.invoke(bullet, bulletHook, orange, level(), x, y, z, p, p), "no colour");
        PlayerPersistentData.setCurseEnergyColorOverride(p, 1);
        assertEquals("jujutsucraft:particle_curse_power_blue", TestSupport.invoke(bullet, bulletHook, orange, level(), x, y, z, p, p));
        // The mob is passed as both entity arguments and gets the incoming id even though the
        // player has override 1.
        assertEquals(orange, TestSupport.invoke(bullet, bulletHook, orange, level(), x, y, z, mob, mob));
        // Hanami's redirect returns the registry object itself, while the Jackpot tick's resolver
        // at the end returns the resolved particle type.
        assertSame(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE,
                TestSupport.invoke(hanami, "jja$redirectHanamiHandChargeCursedEnergyParticle", level(), p));

        PlayerPersistentData.setCurseEnergyColorOverride(p, 5);
        assertEquals("jujutsucraft:particle_curse_power_purple", TestSupport.invoke(bullet, bulletHook, orange, level(), x, y, z, p, p));
        assertSame(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE,
                TestSupport.invoke(jackpot, "jja$redirectJackpotCursedEnergyParticle", level(), p));
        // The tick's sendParticles redirect swaps only the green particle, then sends it.
        Object green = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
        // The trailing level and player follow the sendParticles arguments; the assertion checks
        // that the redirect returns 5.
        assertEquals(5, TestSupport.invoke(jackpotTick, "jja$replacePerTickParticleColor", level(), green, x, y, z, 5, 0.5, 0.5, 0.5, 0.0, level(), p));
        // With override 5, the green particle resolves to the purple type.
        assertSame(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(),
                TestSupport.invoke(jackpotTick, "jja$resolveCursedEnergyParticle", p, green));
    }
}
