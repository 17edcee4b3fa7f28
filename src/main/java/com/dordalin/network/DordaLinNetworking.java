/*
 * Owns the mod's single SimpleChannel and registers each packet class on it. addPacket gives each
 * packet the next id from a shared counter starting at 0, so registerPackets must run on both
 * sides in the same order. Each packet supplies an encoder, a decoder and a handler, and the
 * five-argument form also fixes the direction the packet may travel.
 */
package com.dordalin.network;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DordaLinNetworking {
    /**
     * Both predicates accept only the exact string "1", so a peer reporting any other version is
     * refused the channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Channel id dordalin:main; every packet registered below shares it and is told apart only by
     * its numeric id.
     */
    public static final SimpleChannel PACKETHANDLER =
            NetworkRegistry.newSimpleChannel(
                    ResourceLocation.fromNamespaceAndPath("dordalin", "main"),
                    () -> PROTOCOL_VERSION,
                    v -> PROTOCOL_VERSION.equals(v),
                    v -> PROTOCOL_VERSION.equals(v));

    /**
     * Next message id; getAndIncrement hands out 0, 1, 2 and so on in registration order.
     */
    private static final AtomicInteger PACKET_ID = new AtomicInteger(0);

    private DordaLinNetworking() {}

    /**
     * Registers 16 packets with ids 0 to 15: ServerHotkeyButtonsPacket gets 0 and
     * TechniqueSlotAssignPacket gets 15. Adding a packet anywhere but the end shifts the id of
     * every later one, so client and server need the same sequence. Every call here uses the
     * directed form.
     */
    public static void registerPackets() {
        // Explicit directions for addon packets
        addPacket(
                ServerHotkeyButtonsPacket.class,
                ServerHotkeyButtonsPacket::encoder,
                ServerHotkeyButtonsPacket::decode,
                ServerHotkeyButtonsPacket::handler,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Slot key state sync (client -> server)
        addPacket(
                SlotKeyStatePacket.class,
                SlotKeyStatePacket::encode,
                SlotKeyStatePacket::decode,
                SlotKeyStatePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Technique slots sync (server -> client)
        addPacket(
                TechniqueSlotsSyncPacket.class,
                TechniqueSlotsSyncPacket::encode,
                TechniqueSlotsSyncPacket::decode,
                TechniqueSlotsSyncPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );

        // Revive system packets
        addPacket(
                ReviveHoldPacket.class,
                ReviveHoldPacket::encode,
                ReviveHoldPacket::decode,
                ReviveHoldPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Id 4, client to server like the revive hold packet before it.
        addPacket(
                RikaInteractHoldPacket.class,
                RikaInteractHoldPacket::encode,
                RikaInteractHoldPacket::decode,
                RikaInteractHoldPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Id 5, server to client; DownedGiveUpPacket's handler also sends this one to a player the
        // server does not see as downed.
        addPacket(
                DownedStatePacket.class,
                DownedStatePacket::encode,
                DownedStatePacket::decode,
                DownedStatePacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );

        // Id 6, the give-up request from a downed client.
        addPacket(
                DownedGiveUpPacket.class,
                DownedGiveUpPacket::encode,
                DownedGiveUpPacket::decode,
                DownedGiveUpPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Revive core mode activation + awaken
        addPacket(
                DownedCoreActivatePacket.class,
                DownedCoreActivatePacket::encode,
                DownedCoreActivatePacket::decode,
                DownedCoreActivatePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Id 8, also sent by the client, right after the core activate packet's id 7.
        addPacket(
                DownedCoreAwakenPacket.class,
                DownedCoreAwakenPacket::encode,
                DownedCoreAwakenPacket::decode,
                DownedCoreAwakenPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Id 9, server to client.
        addPacket(
                RescueProgressPacket.class,
                RescueProgressPacket::encode,
                RescueProgressPacket::decode,
                RescueProgressPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        addPacket(
                DomainFogSyncPacket.class,
                DomainFogSyncPacket::encode,
                DomainFogSyncPacket::decode,
                DomainFogSyncPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        addPacket(
                ShikigamiStatusOverlaySyncPacket.class,
                ShikigamiStatusOverlaySyncPacket::encode,
                ShikigamiStatusOverlaySyncPacket::decode,
                ShikigamiStatusOverlaySyncPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );

        // Id 12; its handler only acts on the client.
        addPacket(
                DomainAnnouncementPacket.class,
                DomainAnnouncementPacket::encode,
                DomainAnnouncementPacket::decode,
                DomainAnnouncementPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );

        // Id 13, built on the server with CeEfficiencySyncPacket.fromPlayer.
        addPacket(
                CeEfficiencySyncPacket.class,
                CeEfficiencySyncPacket::encode,
                CeEfficiencySyncPacket::decode,
                CeEfficiencySyncPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );

        addPacket(
                TeamChangerSelectionPacket.class,
                TeamChangerSelectionPacket::encode,
                TeamChangerSelectionPacket::decode,
                TeamChangerSelectionPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );

        // Id 15, the last one; new packets appended after it keep every existing id unchanged.
        addPacket(
                TechniqueSlotAssignPacket.class,
                TechniqueSlotAssignPacket::encode,
                TechniqueSlotAssignPacket::decode,
                TechniqueSlotAssignPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
    }

    /**
     * Registers without a direction, so the channel does not restrict which way the packet
     * travels; registerPackets never uses this form.
     */
    public static <T> void addPacket(
            Class<T> packet,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler
    ) {
        PACKETHANDLER.registerMessage(PACKET_ID.getAndIncrement(), packet, encoder, decoder, handler);
    }

    public static <T> void addPacket(
            Class<T> packet,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
            NetworkDirection direction
    ) {
        // Optional.of(direction) makes the channel accept the packet only when it travels in that
        // direction.
        PACKETHANDLER.registerMessage(PACKET_ID.getAndIncrement(), packet, encoder, decoder, handler, Optional.of(direction));
    }
}
