// Stand-in for Curios' inventory: slot types from data/*/curios/slots/*.json, given to entities by data/*/curios/entities/*.json, holding real stacks.
package top.theillusivec4.curios.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosInventory implements ICuriosItemHandler {
    private static final Pattern DATA_FILE = Pattern.compile("data/([^/]+)/curios/(slots|entities)/(.+)\\.json");
    /**
     * Inventories live only in memory, keyed weakly by entity, so equipped curios are neither
     * saved with the entity nor sent to clients, unlike Curios, which keeps them in a saved and
     * synchronised entity capability.
     */
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();
    private static Map<String, SlotType> slotTypes;
    private static Map<String, Set<String>> entitySlots;

    private final Map<String, StacksHandler> handlers = new LinkedHashMap<>();

    private CuriosInventory(LivingEntity entity, Set<String> slots) {
        for (String id : slots) {
            SlotType type = slotTypes.get(id);
            if (type != null) handlers.put(id, new StacksHandler(entity, id, type));
        }
    }

    /** The entity's inventory, made on first use; null when no entities file gives it a slot. */
    public static synchronized CuriosInventory of(LivingEntity entity) {
        CuriosInventory inventory = INVENTORIES.get(entity);
        if (inventory == null) {
            loadData();
            Set<String> slots = new LinkedHashSet<>();
            for (String id : entityIds(entity)) slots.addAll(entitySlots.getOrDefault(id, Set.of()));
            inventory = new CuriosInventory(entity, slots);
            if (inventory.handlers.isEmpty()) return null;
            INVENTORIES.put(entity, inventory);
        }
        return inventory;
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(handlers.get(identifier));
    }

    private static List<String> entityIds(LivingEntity entity) {
        List<String> ids = new ArrayList<>();
        if (entity instanceof Player) ids.add("minecraft:player");
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)) ids.add(key.toString());
        return ids;
    }

    private static String qualified(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private static void loadData() {
        // The files are read once per process from the class path, whereas Curios loads them with
        // the server's data packs, so packs and reloads change them there.
        if (slotTypes != null) return;
        slotTypes = new LinkedHashMap<>();
        entitySlots = new LinkedHashMap<>();
        List<JsonObject> entityFiles = new ArrayList<>();
        forEachDataFile((matcher, json) -> {
            if (matcher.group(2).equals("slots")) {
                SlotType type = slotTypes.computeIfAbsent(matcher.group(3), k -> new SlotType());
                // A later file for the same slot replaces the size here and adds its validators,
                // while fields such as replace, operation and order are not read as Curios reads
                // them.
                if (json.has("size")) type.size = json.get("size").getAsInt();
                if (json.has("validators")) {
                    // A slot file without validators leaves the set empty, so only an ALLOW from
                    // CurioEquipEvent lets a stack in, where Curios falls back to its tag
                    // validator.
                    for (JsonElement v : json.getAsJsonArray("validators")) type.validators.add(new ResourceLocation(v.getAsString()));
                }
            } else {
                entityFiles.add(json);
            }
        });
        for (JsonObject json : entityFiles) {
            // The replace field of entities files is not read, so files only add slots, where
            // Curios lets such a file drop slots given by earlier files.
            if (!json.has("entities") || !json.has("slots")) continue;
            for (JsonElement entity : json.getAsJsonArray("entities")) {
                Set<String> slots = entitySlots.computeIfAbsent(qualified(entity.getAsString()), k -> new LinkedHashSet<>());
                for (JsonElement slot : json.getAsJsonArray("slots")) slots.add(slot.getAsString());
            }
        }
    }

    /** Every data/NS/curios/{slots,entities}/*.json on the class path, from directories and jars. */
    private static void forEachDataFile(BiConsumer<Matcher, JsonObject> consumer) {
        try {
            Enumeration<URL> roots = CuriosInventory.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        Matcher m = DATA_FILE.matcher(entry.getName());
                        if (m.matches()) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                consumer.accept(m, parse(in));
                            }
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    Path base = Paths.get(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("data"))) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            Matcher m = DATA_FILE.matcher(base.relativize(file).toString().replace('\\', '/'));
                            if (m.matches()) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    consumer.accept(m, parse(in));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the curios data files", e);
        }
    }

    private static JsonObject parse(InputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return new JsonParser().parse(reader).getAsJsonObject();
    }

    private static final class SlotType {
        int size = 1;
        final Set<ResourceLocation> validators = new LinkedHashSet<>();
    }

    private static final class StacksHandler implements ICurioStacksHandler, IDynamicStackHandler {
        private final LivingEntity entity;
        private final String identifier;
        private final SlotType type;
        private final ItemStack[] stacks;
        private final List<Boolean> renders;

        StacksHandler(LivingEntity entity, String identifier, SlotType type) {
            this.entity = entity;
            this.identifier = identifier;
            this.type = type;
            this.stacks = new ItemStack[type.size];
            Arrays.fill(stacks, ItemStack.f_41583_);
            this.renders = new ArrayList<>(Collections.nCopies(type.size, Boolean.TRUE));
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public List<Boolean> getRenders() {
            return renders;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            SlotContext context = new SlotContext(identifier, entity, slot);
            CurioEquipEvent event = new CurioEquipEvent(stack, context);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
            return CuriosApi.testCurioPredicates(type.validators, new SlotResult(context, stack));
        }
    }
}
