// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, level, position, server, permission level)
// and where its success and failure messages go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Holds who runs a command and sends its answers to one CommandSource unless silenced.
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    /** An entity's own source (what the entity stand-in builds): a player receives the messages itself. */
    public CommandSourceStack(Entity entity, Vec3 worldPosition, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server) {
        this(entity instanceof Player player ? player::m_213846_ : CommandSource.f_80164_, worldPosition,
                entity.m_20155_(), level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity,
            boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The same source with its answers dropped. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName,
                server, entity, true);
    }

    /** The same source at another permission level. */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(source, worldPosition, rotation, this.level, level, textName, displayName,
                server, entity, silent);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public Vec3 m_81371_() {
        return worldPosition;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /**
     * allowLogging is ignored here, and only the source is told; Minecraft also passes the message
     * on to online operators when it is true.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        if (!silent) {
            source.m_213846_(message.get());
        }
    }

    /**
     * The message goes out as given, while Minecraft's version colours a failure red before
     * sending it.
     */
    public void m_81352_(Component message) {
        if (!silent) {
            source.m_213846_(message);
        }
    }
}
