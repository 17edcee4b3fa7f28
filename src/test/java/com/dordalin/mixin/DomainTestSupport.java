package com.dordalin.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import com.dordalin.TestSupport;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** What the domain mixin tests share: players and mobs placed apart from other tests, advancements, effects. */
public final class DomainTestSupport {
    private static final AtomicInteger AREA = new AtomicInteger();
    private static volatile Entity watched;
    private static final List<Double> COMMAND_CNT1 = new ArrayList<>();

    static {
        // The host's battle procedure runs its setblock through the server's commands: record cnt1 at each run.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, CommandEvent.class, e -> {
            Entity source = e.getParseResults().getContext().getSource().m_81373_();
            if (source != null && source == watched) COMMAND_CNT1.add(source.getPersistentData().m_128459_("cnt1"));
        });
    }

    private DomainTestSupport() {}

    /** A fresh player moved to an empty area of the overworld (all players log in at the same spot). */
    public static ServerPlayer player(String prefix) {
        ServerPlayer p = TestSupport.player(prefix);
        p.m_6034_(20000.5 + AREA.incrementAndGet() * 1000, 64, 0.5);
        return p;
    }

    public static ServerLevel overworld() {
        return TestSupport.server().m_129783_();
    }

    /** A plain host mob in the overworld at the position. */
    public static LivingEntity mob(double x, double y, double z) {
        return spawn(JujutsucraftModEntities.HostMob::new, x, y, z);
    }

    /** A host entity of the given class, made by its (type, level) constructor, at the position. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Entity> T spawn(BiFunction<EntityType, ServerLevel, T> factory, double x, double y, double z) {
        T e = factory.apply(new EntityType(null, "test_mob", 0.6F, 1.8F), overworld());
        e.m_6034_(x, y, z);
        overworld().m_7967_(e);
        return e;
    }

    public static void effect(LivingEntity e, MobEffect effect, int amplifier) {
        e.m_7292_(new MobEffectInstance(effect, 200, amplifier));
    }

    public static void grant(ServerPlayer p, String namespace, String path) {
        Advancement adv = TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(namespace, path));
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    /** Runs the action and returns the cnt1 the entity held at each server command it issued meanwhile. */
    public static List<Double> commandsBy(Entity entity, Runnable action) {
        COMMAND_CNT1.clear();
        watched = entity;
        try {
            action.run();
        } finally {
            watched = null;
        }
        return new ArrayList<>(COMMAND_CNT1);
    }
}
