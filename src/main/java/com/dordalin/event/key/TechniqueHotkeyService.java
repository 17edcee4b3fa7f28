/*
 * Toggles a per-player technique-slot register mode kept as the TECH_SLOT_REGISTER_MODE flag in
 * PlayerPersistentData. toggleRegisterMode reads the current flag through isRegisterMode, writes
 * its negation and tells the player the new on/off state. On the server it then pushes a
 * TechniqueSlotsSyncPacket to that player.
 */
package com.dordalin.event.key;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TechniqueSlotsSyncPacket;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Service for the technique slot register mode.
 *
 * ความรับผิดชอบ:
 * - จัดการโหมด Register (ตั้งค่าปุ่ม vs ใช้งานปุ่ม)
 * - ส่งข้อมูล Slot ไปยัง Client เมื่อสลับโหมด
 */
public final class TechniqueHotkeyService {

    private static final int SLOT_NONE = -1;
    private static final double EPS = 1e-6;

    private TechniqueHotkeyService() {
    }

    //==============================
    // Register Mode / Slots
    //==============================
    public static boolean isRegisterMode(Player player) {
        return PlayerPersistentData.getBoolean(player, "TECH_SLOT_REGISTER_MODE");
    }

    public static void toggleRegisterMode(Player player) {
        boolean next = !isRegisterMode(player);
        PlayerPersistentData.setBoolean(player, "TECH_SLOT_REGISTER_MODE", next);
        player.m_213846_(Component.m_237110_("jja.message.skill_register_toggle",
                Component.m_237115_(next ? "options.on" : "options.off")));

        // A client-side Player gets only the flag flip and the message; the sync packet is sent
        // only for a ServerPlayer, and only after the new flag is stored.
        if (player instanceof ServerPlayer sp) {
            sendSlotSync(sp);
        }
    }

    private static void sendSlotSync(ServerPlayer player) {
        TechniqueSlotsSyncPacket packet = TechniqueSlotsSyncPacket.fromPlayer(player);
        // PacketDistributor.PLAYER addresses the packet to this one player alone.
        DordaLinNetworking.PACKETHANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                packet
        );
    }
}
