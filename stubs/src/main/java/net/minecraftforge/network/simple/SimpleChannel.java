// Stand-in for Forge's SimpleChannel: registered messages are encoded, decoded and handled on the other side in this process.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final Map<Integer, MessageHandler<?>> byIndex = new TreeMap<>();
    private final Map<Class<?>, MessageHandler<?>> byType = new HashMap<>();
    private final Map<UUID, List<Object>> sent = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        MessageHandler<MSG> handler = new MessageHandler<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, handler);
        byType.put(messageType, handler);
    }

    /** The registered message classes, by id. */
    public List<Class<?>> getMessageTypes() {
        List<Class<?>> types = new ArrayList<>();
        for (MessageHandler<?> handler : byIndex.values()) types.add(handler.type);
        return types;
    }

    /** Every message sent to this player through PacketDistributor.PLAYER, oldest first. */
    public List<Object> getSentTo(ServerPlayer player) {
        return Collections.unmodifiableList(sent.getOrDefault(player.m_20148_(), List.of()));
    }

    /** Runs the server handler with the server's player that has the client player's UUID as sender. */
    public <MSG> void sendToServer(MSG message) {
        // Forge writes the packet to the client's connection and the server handles it later; this
        // stub encodes, decodes and runs the server handler at once on the calling thread, before
        // returning.
        Player client = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = client == null || server == null ? null : server.m_6846_().m_11259_(client.m_20148_());
        if (sender == null) {
            throw new IllegalStateException("No connection to a server to send " + message.getClass().getName() + " on " + name);
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Runs the client handler if the stand-in client is the target player (ALL always reaches it). */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        handlerFor(message);
        Player client = Minecraft.m_91087_().f_91074_;
        if (target.isAll()) {
            if (client != null) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            return;
        }
        ServerPlayer player = target.player();
        sent.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(message);
        if (client != null && client.m_20148_().equals(player.m_20148_())) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <MSG> MessageHandler<MSG> handlerFor(MSG message) {
        MessageHandler<MSG> handler = (MessageHandler<MSG>) byType.get(message.getClass());
        if (handler == null) {
            LOGGER.error("Received invalid message {} on channel {}", message.getClass().getName(), name);
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        }
        return handler;
    }

    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        MessageHandler<MSG> encoding = handlerFor(message);
        buf.writeInt(encoding.index);
        encoding.encoder.accept(message, buf);

        MessageHandler<?> receiving = byIndex.get(buf.readInt());
        receive(receiving, buf, direction, sender);
    }

    private <MSG> void receive(MessageHandler<MSG> handler, FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        if (handler.direction.isPresent() && handler.direction.get() != direction) {
            LOGGER.error("Received message {} on channel {} travelling {}, registered for {}",
                    handler.index, name, direction, handler.direction.get());
            return;
        }
        MSG decoded = handler.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        handler.consumer.accept(decoded, () -> context);
    }

    private static final class MessageHandler<MSG> {
        final int index;
        final Class<MSG> type;
        final BiConsumer<MSG, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, MSG> decoder;
        final BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;
        final Optional<NetworkDirection> direction;

        MessageHandler(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer, Optional<NetworkDirection> direction) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
            this.direction = direction;
        }
    }
}
