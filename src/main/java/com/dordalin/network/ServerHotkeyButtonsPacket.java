/*
 * Carries one hotkey event from client to server and routes it by type on the server thread. The
 * wire form is an int id followed by the pressed flag: encoder writes it, and decode reads it back
 * through the buffer constructor. handler queues the work, drops packets that have no sender or no
 * type, and passes the rest to handle. There, two keys record their held state in the player's
 * persistent data on every event, and every other type acts only on the press, either flipping a
 * stored setting or calling the service that owns the key.
 */
package com.dordalin.network;

import com.dordalin.entity.summon.SummonEnhancementService;
import com.dordalin.event.key.TechniqueHotkeyService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.sd.HollowWickerBasketService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server packet for the addon hotkeys: the key's type and whether it went down or up.
 * Toggle keys act on the press only; brain destruction and curtain store the held state, which
 * their tick handlers read.
 */
public class ServerHotkeyButtonsPacket {

    /**
     * Null when the id read from the buffer matches no HotkeyType; handler then drops the packet
     * without acting.
     */
    private final HotkeyType type;
    private final boolean pressed;

    public ServerHotkeyButtonsPacket(HotkeyType type, boolean pressed) {
        this.type = type;
        this.pressed = pressed;
    }

    /**
     * The type travels as its fixed id; an unknown id decodes to a null type, which is ignored.
     */
    public ServerHotkeyButtonsPacket(FriendlyByteBuf buf) {
        this.type = HotkeyType.fromId(buf.readInt());
        this.pressed = buf.readBoolean();
    }

    public static void encoder(ServerHotkeyButtonsPacket pkt, FriendlyByteBuf buf) {
        // A null type is written as -1 so that encoding does not throw a NullPointerException.
        buf.writeInt(pkt.type == null ? -1 : pkt.type.getId());
        buf.writeBoolean(pkt.pressed);
    }

    public static ServerHotkeyButtonsPacket decode(FriendlyByteBuf buf) {
        return new ServerHotkeyButtonsPacket(buf);
    }

    public static void handler(ServerHotkeyButtonsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work is queued onto the main server thread before it touches player data.
        // setPacketHandled below runs at once, before the queued work does.
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player == null || pkt.type == null) return;
            try {
                // A RuntimeException from any service is caught so one failing key does not break
                // the server tick. It is logged only when debug logging is on.
                handle(player, pkt.type, pkt.pressed);
            } catch (RuntimeException e) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ServerHotkeyButtonsPacket: {} failed", pkt.type, e);
                }
            }
        });
        c.setPacketHandled(true);
    }

    private static void handle(ServerPlayer player, HotkeyType type, boolean pressed) {
        switch (type) {
            // The flag is written on both press and release, so it mirrors whether the key is held
            // now. If no release packet arrives, it stays true.
            case BRAIN_DESTRUCTION -> player.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", pressed);
            case CURTAIN -> player.getPersistentData().m_128379_("jja.curtain_press", pressed);
            default -> {
                // The remaining keys are toggles and act on the press only.
                if (!pressed) return;
                // The inner switch only sees toggle types, because BRAIN_DESTRUCTION and CURTAIN
                // were handled by the outer one. Any other type falls to the empty default.
                switch (type) {
                    case SKILL_SLOT_REGISTER_TOGGLE -> TechniqueHotkeyService.toggleRegisterMode(player);
                    case BRAIN_REGENERATION_TOGGLE -> {
                        // Each toggle reads the stored flag and writes its inverse, so two presses
                        // bring it back to where it started. These three toggles send the player
                        // no message.
                        boolean next = !PlayerPersistentData.getBrainRegenerationEnabled(player);
                        PlayerPersistentData.setBrainRegenerationEnabled(player, next);
                    }
                    case AUTO_RCT_TOGGLE -> {
                        boolean next = !PlayerPersistentData.getAutoRCT(player);
                        PlayerPersistentData.setAutoRCT(player, next);
                    }
                    case RCT_OUTPUT_TOGGLE -> {
                        boolean next = !PlayerPersistentData.getRctOutputEnabled(player);
                        PlayerPersistentData.setRctOutputEnabled(player, next);
                    }
                    case HOLLOW_WICKER_BASKET -> HollowWickerBasketService.onToggleKeyPress(player);
                    case SUMMON_ENHANCEMENT_TOGGLE -> toggleSummonEnhancement(player);
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Only techniques with summons may toggle; others get the host's refusal message.
     */
    private static void toggleSummonEnhancement(ServerPlayer player) {
        // The check comes before the flag is read, so a refused player's stored setting is left
        // unchanged.
        if (!SummonEnhancementService.canToggleFor(player)) {
            player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
            return;
        }
        boolean next = !PlayerPersistentData.getSummonEnhancementEnabled(player);
        PlayerPersistentData.setSummonEnhancementEnabled(player, next);
        // The message carries the service's target label and the new state. For example, a stored
        // false becomes true, and the message shows on.
        player.m_213846_(Component.m_237110_("jja.message.summon_enhancement_toggle",
                Component.m_237115_(SummonEnhancementService.resolveToggleTargetLabelKey(player)),
                Component.m_237115_(next ? "options.on" : "options.off")));
    }
}
