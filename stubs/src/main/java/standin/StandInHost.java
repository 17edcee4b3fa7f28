// Stand-in for the game's loader and dedicated server start: boots the mods found on the class path as Forge would,
// starts a server with an overworld, logs players in and runs their typed commands.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StandInHost {
    private static MinecraftServer server;
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final Map<String, Object> MODS = new LinkedHashMap<>();

    /** Boots once per process: the host mod first, then the others, as their dependencies order them. */
    public static synchronized MinecraftServer boot() {
        if (server != null) return server;
        // The game's own content is registered before any mod loads.
        Blocks.BY_ID.forEach(ForgeRegistries.BLOCKS::register);
        MobEffects.BY_ID.forEach(ForgeRegistries.MOB_EFFECTS::register);
        List<Class<?>> classes = scanClasses();
        List<Class<?>> modClasses = new ArrayList<>();
        for (Class<?> c : classes) if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
        // Only the mod id jujutsucraft is moved first and the others keep scan order, where Forge
        // orders mods by the dependencies their mod files declare.
        modClasses.sort(Comparator.comparing(c -> c.getAnnotation(Mod.class).value().equals("jujutsucraft") ? 0 : 1));

        for (Class<?> modClass : modClasses) {
            String modId = modClass.getAnnotation(Mod.class).value();
            IEventBus bus = new EventBus();
            FMLJavaModLoadingContext.setModEventBus(bus);
            MOD_BUSES.put(modId, bus);
            try {
                MODS.put(modId, modClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + modId, e);
            }
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            // The subscriber's dists are not checked in this stub, so client-only subscribers are
            // registered too, whereas Forge registers a subscriber only on the dists it names.
            if (sub.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                IEventBus bus = MOD_BUSES.get(sub.modid());
                if (bus == null) bus = MOD_BUSES.get(ownerOf(c));
                if (bus != null) bus.register(c);
            } else {
                MinecraftForge.EVENT_BUS.register(c);
            }
        }
        for (ForgeRegistry<?> registry : ForgeRegistry.all()) {
            for (IEventBus bus : MOD_BUSES.values()) bus.post(new RegisterEvent(registry));
        }
        for (IEventBus bus : MOD_BUSES.values()) bus.post(new RegisterCapabilitiesEvent());
        for (IEventBus bus : MOD_BUSES.values()) {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            bus.post(setup);
            // Enqueued work runs right after each mod's own setup event in this stub, where Forge
            // runs it on the main thread after every mod's setup.
            setup.runEnqueuedWork();
        }
        // The client's start: its setup, then the key mapping and colour registration events.
        Minecraft mc = Minecraft.m_91087_();
        for (IEventBus bus : MOD_BUSES.values()) {
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            bus.post(clientSetup);
            clientSetup.runEnqueuedWork();
            bus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
            bus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        }

        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /** Logs a player in; the first player on the server is an operator (level 4). */
    public static ServerPlayer login(String name) {
        MinecraftServer s = boot();
        boolean first = s.m_6846_().m_11314_().isEmpty();
        ServerPlayer player = s.m_6846_().standInLogin(name);
        if (first) s.m_6846_().standInSetPermissionLevel(player, 4);
        return player;
    }

    /** Runs a line typed by the player (with or without its leading slash), then ticks the server once. */
    public static void type(ServerPlayer player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        server.m_129892_().m_230957_(player.m_20203_(), command);
        // One tick follows each typed line in this stub, instead of the server's steady tick rate.
        server.standInTick();
    }

    private static String ownerOf(Class<?> c) {
        String name = c.getName();
        if (name.startsWith("com.dordalin.")) return "dordalin";
        if (name.startsWith("net.mcreator.jujutsucraft.")) return "jujutsucraft";
        return "";
    }

    /** The classes of the mod and of the host stand-in, from the folders or jars their class loader reads. */
    private static List<Class<?>> scanClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = StandInHost.class.getClassLoader();
        for (String pkg : new String[] {"com/dordalin", "net/mcreator"}) {
            try {
                Enumeration<URL> roots = loader.getResources(pkg);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    List<String> names = new ArrayList<>();
                    if ("file".equals(url.getProtocol())) {
                        Path dir = Path.of(url.toURI());
                        Path base = dir;
                        for (int i = 0; i < pkg.split("/").length; i++) base = base.getParent();
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path p : (Iterable<Path>) files::iterator) names.add(base.relativize(p).toString().replace(File.separatorChar, '/'));
                        }
                    } else if (url.openConnection() instanceof JarURLConnection jar) {
                        jar.getJarFile().stream().forEach(e -> names.add(e.getName()));
                    }
                    for (String name : names) {
                        if (!name.startsWith(pkg + "/") || !name.endsWith(".class") || name.startsWith("com/dordalin/mixin/")) continue;
                        try {
                            // The classes are loaded, though not initialised, to read their
                            // annotations, where Forge reads them from the mod files' scan data.
                            out.add(Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader));
                        } catch (Throwable ignored) {
                            // A class that can't load is no @Mod or subscriber the game would find either.
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }
}
