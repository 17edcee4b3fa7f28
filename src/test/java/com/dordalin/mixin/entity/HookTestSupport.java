package com.dordalin.mixin.entity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import com.dordalin.TestSupport;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** What the Gojo and shikigami hook tests share: players alone in their own area, host entities, effects, injector calls. */
public final class HookTestSupport {
    private HookTestSupport() {}

    private static final AtomicInteger AREA = new AtomicInteger();

    /** A fresh player alone in its own corner of the overworld, looking along +z, with the technique and Six Eyes flag. */
    public static ServerPlayer player(String prefix, double technique, boolean sixEyes) {
        ServerPlayer p = TestSupport.player(prefix);
        p.m_6034_(-40000.5 - AREA.incrementAndGet() * 1000, 64, 0.5);
        vars(p).PlayerCurseTechnique = technique;
        vars(p).FlagSixEyes = sixEyes;
        return p;
    }

    public static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    public static ServerLevel level() {
        return TestSupport.server().m_129783_();
    }

    /** A host entity of the class near {@code at}, owned (OWNER_UUID) by {@code owner} when given, in the overworld. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Entity> T spawn(BiFunction<EntityType, ServerLevel, T> factory, Entity at, double dx, double dy, double dz, Entity owner) {
        T e = factory.apply(new EntityType(null, "mx3_test", 0.6F, 1.8F), level());
        e.m_6034_(at.m_20185_() + dx, at.m_20186_() + dy, at.m_20189_() + dz);
        if (owner != null) e.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        level().m_7967_(e);
        return e;
    }

    public static void effect(LivingEntity e, MobEffect effect, int amplifier) {
        e.m_7292_(new MobEffectInstance(effect, 200, amplifier));
    }

    public static double num(Entity e, String key) {
        return e.getPersistentData().m_128459_(key);
    }

    public static void set(Entity e, String key, double value) {
        e.getPersistentData().m_128347_(key, value);
    }

    /** Runs a HEAD/TAIL injector of a (world, x, y, z, entity) procedure as Mixin does. */
    public static CallbackInfo at(Class<?> mixin, String injector, Entity entity) {
        return TestSupport.inject(mixin, injector, level(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    public static Advancement adv(String namespace, String path) {
        return TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(namespace, path));
    }
}
