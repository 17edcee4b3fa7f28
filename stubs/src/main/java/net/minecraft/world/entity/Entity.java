// Stand-in for Minecraft's Entity: identity, position, rotation, motion, level, persistent data and riding.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final CompoundTag persistentData = new CompoundTag();
    private Component customName;
    private boolean removed;
    /**
     * Starts true here, while a new Minecraft entity starts off the ground until a move lands it.
     */
    private boolean onGround = true;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invulnerable;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();

    public int f_19797_;
    public float f_19789_;
    /** GojoTeleportService resets the fall distance under its official name. */
    public float fallDistance;
    public int f_19802_;
    public boolean f_19864_;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
    }

    // ---- identity ----
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public String m_20149_() { return uuid.toString(); }
    public EntityType<?> m_6095_() { return type; }
    public CompoundTag getPersistentData() { return persistentData; }
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return entityData; }

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_(type == null ? "entity" : type.standInName());
    }
    public Component m_5446_() { return m_7755_(); }
    public void m_6593_(Component name) { this.customName = name; }
    public Team m_5647_() { return level == null ? null : level.m_6188_().m_83500_(m_6302_()); }
    /** The name a scoreboard team lists: a player's name, otherwise the UUID string. */
    public String m_6302_() { return m_20149_(); }

    // ---- level and server ----
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    public void standInSetLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel sl ? sl : null, 0, m_7755_().getString(), m_7755_(), m_20194_());
    }

    // ---- position and rotation ----
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    /**
     * Always height × 0.85, so an entity of the player type (height 1.8) gets eyes at 1.53 where
     * Minecraft puts a standing player's eyes at 1.62.
     */
    public double m_20188_() { return y + m_20206_() * 0.85; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    /**
     * Ignores partial, whereas Minecraft interpolates between the previous and current position by
     * it.
     */
    public Vec3 m_20299_(float partial) { return m_146892_(); }
    public Vec3 getEyePosition(float partial) { return m_20299_(partial); }
    public float m_20192_() { return (float) (m_20188_() - y); }
    public float getEyeHeight() { return (float) (m_20188_() - y); }

    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public float getYRot() { return m_146908_(); }
    public float getXRot() { return m_146909_(); }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public void m_5616_(float headRot) {}
    public void m_5618_(float bodyRot) {}
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    public Vec3 getLookAngle() { return m_20154_(); }
    /**
     * Ignores partial, whereas Minecraft interpolates the rotations by it.
     */
    public Vec3 m_20252_(float partial) { return m_20154_(); }
    public net.minecraft.world.phys.Vec2 m_20155_() { return new net.minecraft.world.phys.Vec2(xRot, yRot); }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double dx, double dy, double dz) { m_20256_(new Vec3(dx, dy, dz)); }

    // ---- size ----
    public float m_20205_() { return type == null ? 0.6F : type.standInWidth(); }
    public float m_20206_() { return type == null ? 1.8F : type.standInHeight(); }
    public AABB m_20191_() {
        double hw = m_20205_() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + m_20206_(), z + hw);
    }
    public AABB getBoundingBox() { return m_20191_(); }

    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public double m_20275_(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }
    public double m_20238_(Vec3 v) { return m_20275_(v.x, v.y, v.z); }
    public boolean m_19950_(Entity other, double distance) { return m_20280_(other) < distance * distance; }

    // ---- state ----
    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }
    public boolean isRemoved() { return m_213877_(); }
    public void m_146870_() { removed = true; if (level != null) level.standInRemove(this); }
    public void m_6074_() { m_146870_(); }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public void m_20260_(boolean shift) { this.shiftKeyDown = shift; }
    /**
     * Reads the shift flag, whereas Minecraft's crouching test checks for the crouching pose.
     */
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    /**
     * Minecraft's plain Entity is never pickable and only living entities override that. Here any
     * entity that is not removed is pickable, dropped items included.
     */
    public boolean isPickable() { return !removed; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return level.m_269111_(); }
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }

    /** canCollideWith: whether this entity bumps into the other. */
    public boolean m_7337_(Entity other) { return other != this && vehicle != other && other.vehicle != this; }

    // ---- riding ----
    public boolean m_20159_() { return vehicle != null; }
    public Entity m_20202_() { return vehicle; }
    /**
     * The force argument is ignored and no Forge mount event is posted. Minecraft, unless force is
     * set, refuses a rider the vehicle cannot take.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** One game tick of this entity; subclasses add their own work. */
    public void m_8119_() {
        // This stub only counts ticks and counts f_19802_ down. Minecraft's tick also runs the
        // base tick, with its fire, fluid and portal handling.
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
    }
}
