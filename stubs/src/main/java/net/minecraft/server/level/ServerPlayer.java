// Stand-in for Minecraft's ServerPlayer: a player on the server with a game mode, a connection, advancements and
// the messages it has received.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** Where the launcher prints what a player receives; tests read {@link #standInMessages()}. */
    public static BiConsumer<ServerPlayer, Component> standInMessageSink = (p, c) -> {};

    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private final PlayerAdvancements advancements;
    private final List<Component> messages = new ArrayList<>();
    private Entity camera = this;
    private Pose forcedPose;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = server.m_6846_().standInAdvancements(this);
        // Forge attaches a new player's capabilities when it is made, before login or a respawn's Clone event.
        gatherCapabilities();
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    public PlayerAdvancements m_8960_() { return advancements; }

    @Override public void m_213846_(Component message) {
        messages.add(message);
        standInMessageSink.accept(this, message);
    }
    @Override public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) m_213846_(message);
    }
    public void m_240418_(Component message, boolean overlay) { m_5661_(message, overlay); }
    public void sendSystemMessage(Component message) { m_213846_(message); }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_8999_(level, x, y, z, yRot, xRot); }
    public List<Component> standInMessages() { return messages; }

    /** The player's own command source: answers come back to the player, at its permission level (4 for an op). */
    @Override public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this::m_213846_, m_20182_(), m_20155_(), m_284548_(),
                f_8924_.m_6846_().standInPermissionLevel(this), m_7755_().getString(), m_5446_(), f_8924_, this);
    }

    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public Entity m_8954_() { return camera; }
    public void m_9213_(Entity camera) { this.camera = camera == null ? this : camera; }

    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { this.forcedPose = pose; }

    /** teleportTo: a move into another level is a dimension change, after which Forge posts PlayerChangedDimensionEvent. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        boolean changed = level != m_9236_();
        if (changed) {
            m_9236_().standInRemove(this);
            standInSetLevel(level);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        if (changed) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    /**
     * A right-click on an entity as the game handles it (Player.interactOn): Forge's EntityInteract event comes first
     * and a canceled one answers its cancellation result; the stand-in entities have no interaction of their own.
     */
    public net.minecraft.world.InteractionResult standInInteractOn(Entity target, net.minecraft.world.InteractionHand hand) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override protected void standInOnDeath(DamageSource source) {}
}
