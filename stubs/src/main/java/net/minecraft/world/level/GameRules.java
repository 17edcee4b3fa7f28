// Stand-in for Minecraft's GameRules: named boolean and integer rules registered once, with values per server.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Supplier<? extends Value<?>>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46135_ = m_46189_("doMobLoot", Category.DROPS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46142_ = m_46189_("showDeathMessages", Category.CHAT, BooleanValue.m_46250_(true));

    static {
        // The server's own rules that the mod's recommended defaults set by name through the gamerule command.
        m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
        // Only these rules and the three above exist here, far fewer than Minecraft registers, so
        // standInRule gives null for any other name.
        m_46189_("spawnRadius", Category.PLAYER, IntegerValue.m_46312_(10));
        m_46189_("doEntityDrops", Category.DROPS, BooleanValue.m_46250_(true));
        m_46189_("doTileDrops", Category.DROPS, BooleanValue.m_46250_(true));
        m_46189_("doWeatherCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    }

    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public enum Category { PLAYER, UPDATES, CHAT, DROPS, MOBS }

    /** Registers a rule; a name registered twice is refused as in the game. */
    public static synchronized <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        Key<T> key = new Key<>(name, category);
        KEYS.put(name, key);
        TYPES.put(key, type.factory);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) values.computeIfAbsent(key, k -> TYPES.get(k).get());
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }

    /** The rule of that name, for the server's own gamerule command; null when unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Value<?> standInRule(String name) {
        Key key = KEYS.get(name);
        return key == null ? null : m_46170_(key);
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override public String toString() { return id; }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) { this.factory = factory; }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Sets the value from command text; false when the text does not parse. */
        public abstract boolean standInSet(String text);
        public abstract String m_5831_();
        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public static Type<BooleanValue> m_46250_(boolean def) { return new Type<>(() -> new BooleanValue(def)); }
        public boolean m_46223_() { return value; }
        /**
         * The server is ignored; Minecraft's setter also runs the rule's change callback with it.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
        @Override public boolean standInSet(String text) {
            if (!"true".equals(text) && !"false".equals(text)) return false;
            value = Boolean.parseBoolean(text);
            return true;
        }
        @Override public String m_5831_() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public static Type<IntegerValue> m_46312_(int def) { return new Type<>(() -> new IntegerValue(def)); }
        public int m_46288_() { return value; }
        /**
         * As above, the server is ignored and no change callback runs.
         */
        public void m_151489_(int value, MinecraftServer server) { this.value = value; }
        @Override public boolean standInSet(String text) {
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        @Override public String m_5831_() { return Integer.toString(value); }
    }
}
