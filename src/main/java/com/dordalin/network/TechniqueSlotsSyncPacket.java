/*
 * Copies the server's register-mode flag and its ten technique slots to the client in one packet.
 * fromPlayer reads each slot through TechniqueSlotStorage. encode writes the flag and then ten
 * pairs of technique id and name, and decode reads them back in the same order, so the two loops
 * must stay in step. On the client, handle queues handleClient, which overwrites the local flag
 * and every slot.
 */
package com.dordalin.network;

import com.dordalin.event.key.TechniqueHotkeyService;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client snapshot of the register mode and the ten technique slots (stored technique id
 * and name). The client overwrites its own copy, where the key handler reads it.
 */
public class TechniqueSlotsSyncPacket {

    /**
     * The codec and the client write loop both index slots 0 to 9 against this count. The arrays
     * passed to the constructor are stored unchecked, so each must have at least this many entries
     * or encode throws.
     */
    private static final int SLOT_COUNT = 10;

    private final boolean registerMode;
    private final int[] techniques;
    private final String[] names;

    public TechniqueSlotsSyncPacket(boolean registerMode, int[] techniques, String[] names) {
        this.registerMode = registerMode;
        this.techniques = techniques;
        this.names = names;
    }

    /**
     * Reads the slots of the player's current character scope, the same ones the server acts on.
     */
    public static TechniqueSlotsSyncPacket fromPlayer(ServerPlayer player) {
        int[] techniques = new int[SLOT_COUNT];
        String[] names = new String[SLOT_COUNT];
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            techniques[slot] = TechniqueSlotStorage.getStoredTechnique(player, slot);
            names[slot] = TechniqueSlotStorage.getStoredTechniqueName(player, slot);
        }
        return new TechniqueSlotsSyncPacket(TechniqueHotkeyService.isRegisterMode(player), techniques, names);
    }

    public static void encode(TechniqueSlotsSyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.registerMode);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            buf.writeInt(pkt.techniques[slot]);
            // A null name is sent as an empty string, so a slot with no name reaches the client as
            // empty text.
            buf.m_130070_(pkt.names[slot] == null ? "" : pkt.names[slot]);
        }
    }

    public static TechniqueSlotsSyncPacket decode(FriendlyByteBuf buf) {
        // Read order matches encode exactly: the flag first, then for each slot its id before its
        // name.
        boolean registerMode = buf.readBoolean();
        int[] techniques = new int[SLOT_COUNT];
        String[] names = new String[SLOT_COUNT];
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            techniques[slot] = buf.readInt();
            names[slot] = buf.m_130277_();
        }
        return new TechniqueSlotsSyncPacket(registerMode, techniques, names);
    }

    public static void handle(TechniqueSlotsSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(pkt)));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(TechniqueSlotsSyncPacket pkt) {
        // Runs only on the client. DistExecutor and the client-only annotation keep this method
        // and the client classes it uses from running on a dedicated server.
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player yet, the snapshot is dropped; the next sync brings it again.
        if (player == null) return;
        // Every slot is overwritten, empty ones included, so a slot cleared on the server is
        // cleared here too.
        PlayerPersistentData.setBoolean(player, "TECH_SLOT_REGISTER_MODE", pkt.registerMode);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            TechniqueSlotStorage.setStoredTechnique(player, slot, pkt.techniques[slot], pkt.names[slot]);
        }
    }
}
