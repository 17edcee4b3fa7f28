package com.dordalin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.StandInHost;

/** What the tests share: the booted server, fresh players, typed commands and mixin injector calls. */
public final class TestSupport {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private TestSupport() {}

    public static MinecraftServer server() { return StandInHost.boot(); }

    /** A new player (all tests share one server); not an operator; its random draws are seeded by the prefix. */
    public static ServerPlayer player(String prefix) {
        server();
        ServerPlayer player = StandInHost.login(prefix + NEXT.incrementAndGet());
        server().m_6846_().standInSetPermissionLevel(player, 0);
        // The same draws in every run, whatever ran before.
        player.standInSeedRandom(prefix.hashCode());
        return player;
    }

    /**
     * After every test (registered through junit-platform.properties): keys released, the client unbound, and every
     * entity and player gone, so no test meets another's players at the shared spawn.
     */
    public static final class Reset implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) {
            Minecraft mc = Minecraft.m_91087_();
            for (KeyMapping key : mc.f_91066_.f_92059_) {
                if (key.m_90857_()) key.m_7249_(false);
            }
            if (mc.f_91080_ != null) mc.m_91152_(null);
            Minecraft.standInUnbind();
            MinecraftServer server = server();
            for (ServerLevel level : server.m_129785_()) {
                for (Entity e : level.standInEntities()) level.standInRemove(e);
            }
            server.m_6846_().m_11314_().clear();
        }
    }

    public static ServerPlayer op(ServerPlayer player) {
        server().m_6846_().standInSetPermissionLevel(player, 4);
        return player;
    }

    /** Types the line as the player would (the server ticks once after it) and returns what the player received. */
    public static List<String> type(ServerPlayer player, String line) {
        int before = player.standInMessages().size();
        StandInHost.type(player, line);
        List<String> out = new ArrayList<>();
        for (Component c : player.standInMessages().subList(before, player.standInMessages().size())) out.add(c.getString());
        return out;
    }

    /** The server's command dispatcher that records the lines a hook hands to it instead of running them. */
    public static final class RecordingCommands extends Commands {
        public final List<String> lines = new ArrayList<>();

        public RecordingCommands() { super(CommandSelection.DEDICATED); }

        @Override
        public int m_230957_(CommandSourceStack source, String command) {
            lines.add(command);
            return 1;
        }
    }

    /** Calls a mixin's injector as Mixin calls it at its injection point, with a cancellable CallbackInfo last. */
    public static CallbackInfo inject(Class<?> mixin, String injector, Object... args) {
        CallbackInfo ci = new CallbackInfo(injector, true);
        invoke(mixin, injector, append(args, ci));
        return ci;
    }

    /** Like {@link #inject}, for an injector that takes a CallbackInfoReturnable. */
    public static <R> CallbackInfoReturnable<R> injectReturnable(Class<?> mixin, String injector, R original, Object... args) {
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(injector, true, original);
        invoke(mixin, injector, append(args, cir));
        return cir;
    }

    /** Calls any static or default-free mixin handler (e.g. a @Redirect or @ModifyVariable method) and returns its result. */
    public static Object invoke(Class<?> mixin, String name, Object... args) {
        for (Method m : mixin.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try {
                Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : newInstance(mixin);
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException re) throw re;
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(mixin.getSimpleName() + " has no " + name + " taking " + args.length + " arguments");
    }

    private static Object newInstance(Class<?> mixin) throws ReflectiveOperationException {
        var ctor = mixin.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static Object[] append(Object[] args, Object last) {
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = last;
        return all;
    }
}
