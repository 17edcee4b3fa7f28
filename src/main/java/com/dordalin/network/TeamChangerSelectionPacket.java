/*
 * Carries one int side choice from client to server: encode writes it, decode reads it back
 * through the buffer constructor, and handle applies it. The id is mapped through
 * TeamChangerItem.TeamSelection.fromId and passed with the sending player to
 * TeamChangerItem.applySelection.
 */
package com.dordalin.network;

import com.dordalin.item.TeamChangerItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server packet carrying the player's Team Changer selection.
 *
 * <ul>
 *     <li>{@code 0} = Jujutsu Sorcerer</li>
 *     <li>{@code 1} = Curse User</li>
 *     <li>{@code 2} = Cursed Spirit</li>
 * </ul>
 */
public class TeamChangerSelectionPacket {

    /** Jujutsu Sorcerer. */
    public static final int SELECTION_JUJUTSU_SORCERER = 0;

    /** Curse User. */
    public static final int SELECTION_CURSE_USER = 1;

    /** Cursed Spirit. */
    public static final int SELECTION_CURSED_SPIRIT = 2;

    private final int selection;

    public TeamChangerSelectionPacket(int selection) {
        this.selection = selection;
    }

    public TeamChangerSelectionPacket(FriendlyByteBuf buffer) {
        // Reads exactly the one int that encode writes, so both must change together or the buffer
        // is read out of step.
        this.selection = buffer.readInt();
    }

    public static void encode(TeamChangerSelectionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.selection);
    }

    public static TeamChangerSelectionPacket decode(FriendlyByteBuf buffer) {
        return new TeamChangerSelectionPacket(buffer);
    }

    public static void handle(TeamChangerSelectionPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Queued to run on the server's main thread instead of the network thread, where player
        // state can be changed.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // Packets with no sending player are dropped without effect.
            if (sender == null)
                return;

            TeamChangerItem.TeamSelection selection =
                TeamChangerItem.TeamSelection.fromId(packet.selection);
            TeamChangerItem.applySelection(sender, selection);
        });
        // The packet is marked handled at once, even though the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
