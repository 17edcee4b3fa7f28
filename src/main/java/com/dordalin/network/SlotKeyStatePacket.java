/*
 * Handles a client's press or release of a numbered technique slot key on the server. Each message
 * first records the press state in persistent data. A release then runs
 * KeyStartTechniqueOnKeyReleasedProcedure unless register mode is on. A press either toggles the
 * slot's registration in register mode or activates the technique stored in the slot. The release,
 * empty-slot and activation paths each end by sending a TechniqueSlotsSyncPacket back to the
 * player. The flags PRESS_Z and slot_key_pressed_slot are set around activation and reset
 * afterwards, and side steps are wrapped in BestEffortExecutor calls, each labelled with the step
 * it performs.
 */
package com.dordalin.network;

import com.dordalin.entity.technique.TechniqueRoleService;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.BestEffortExecutor;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SlotKeyStatePacket {

    /**
     * The slot index as sent by the client; handle acts only on values 0 through 9.
     */
    public int slot;
    public boolean pressed;

    public SlotKeyStatePacket(int slot, boolean pressed) {
        this.slot = slot;
        this.pressed = pressed;
    }

    public SlotKeyStatePacket(FriendlyByteBuf buf) {
        slot = buf.readInt();
        pressed = buf.readBoolean();
    }

    public static void encode(SlotKeyStatePacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
        buf.writeBoolean(pkt.pressed);
    }

    public static SlotKeyStatePacket decode(FriendlyByteBuf buf) {
        return new SlotKeyStatePacket(buf);
    }

    public static void handle(SlotKeyStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            Player player = c.getSender();
            if (player == null) return;
            // Slots are 0-9; any other slot is ignored, so it leaves no saved entry behind.
            if (pkt.slot < 0 || pkt.slot > 9) return;

            // The press key is per slot, so slot 3 writes PRESS_SLOT_3; it holds the latest state
            // even when a later step returns early.
            String pressKey = "PRESS_SLOT_" + pkt.slot;
            PlayerPersistentData.setBoolean(player, pressKey, pkt.pressed);

            // On release, the pressed-slot marker is reset to -1. Outside register mode, PRESS_Z
            // and the Geto summon name override are cleared first and then the release procedure
            // runs. In register mode, a release only resets the marker and resyncs.
            if (!pkt.pressed) {
                BestEffortExecutor.run(() -> PlayerPersistentData.setInt(player, "slot_key_pressed_slot", -1),
                        "SlotKeyStatePacket: clear slot_key_pressed_slot (best-effort)");
                BestEffortExecutor.run(() -> {
                    boolean registerMode = PlayerPersistentData.getBoolean(player, "TECH_SLOT_REGISTER_MODE");
                    if (!registerMode) {
                        BestEffortExecutor.run(() -> player.getPersistentData().m_128379_("PRESS_Z", false),
                                "SlotKeyStatePacket: clear PRESS_Z (best-effort)");
                        BestEffortExecutor.run(
                                () -> player.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE"),
                                "SlotKeyStatePacket: clear GETO_SUMMON_NAME_OVERRIDE (best-effort)");
                        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                    }
                }, "SlotKeyStatePacket: handle release (best-effort)");
                syncSlotState(player);
                return;
            }

            // If the read fails, the default of false treats the press as outside register mode,
            // so it goes on to activation.
            boolean registerMode = BestEffortExecutor.get(
                    () -> PlayerPersistentData.getBoolean(player, "TECH_SLOT_REGISTER_MODE"),
                    false,
                    "SlotKeyStatePacket: read registerMode");

            // In register mode, a press never activates a technique; it toggles the slot's
            // registration instead.
            if (registerMode) {
                handleRegister(player, pkt.slot);
                return;
            }

            int storedTech = BestEffortExecutor.get(
                    () -> TechniqueSlotStorage.getStoredTechnique(player, pkt.slot),
                    0,
                    "SlotKeyStatePacket: read storedTech");
            // Zero means the slot holds nothing, and it is also the fallback when the read fails,
            // so such a press only resyncs the slots.
            if (storedTech == 0) {
                syncSlotState(player);
                return;
            }

            // PRESS_Z is raised and the slot number recorded before the skill procedure runs. The
            // surrounding catch swallows any Throwable, so a failure here cannot skip activation.
            try {
                BestEffortExecutor.run(() -> player.getPersistentData().m_128379_("PRESS_Z", true),
                        "SlotKeyStatePacket: set PRESS_Z true (best-effort)");
                BestEffortExecutor.run(() -> PlayerPersistentData.setInt(player, "slot_key_pressed_slot", pkt.slot),
                        "SlotKeyStatePacket: set slot_key_pressed_slot (best-effort)");
            } catch (Throwable ignored) {
            }
            try {
                handleActivate(player, pkt.slot, storedTech);
            } finally {
                BestEffortExecutor.run(() -> PlayerPersistentData.setInt(player, "slot_key_pressed_slot", -1),
                        "SlotKeyStatePacket: clear slot_key_pressed_slot (finally, best-effort)");
                syncSlotState(player);
            }
        });
        c.setPacketHandled(true);
    }

    /**
     * Toggles the currently selected technique in the slot. If the slot already holds the same
     * registration it is cleared; otherwise the selection overwrites it, and the player is told
     * which of the two happened. The selected id is rounded from a double, so 12.0 becomes 12, and
     * a null name is stored as an empty string. If the capability is absent nothing happens,
     * including no sync, and exceptions are only debug-logged.
     */
    private static void handleRegister(Player player, int slot) {
        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        JujutsucraftModVariables.PlayerVariables hostVars = capability;

                        int selected = (int) Math.round(hostVars.PlayerSelectCurseTechnique);
                        String name = hostVars.PlayerSelectCurseTechniqueName == null
                                ? ""
                                : hostVars.PlayerSelectCurseTechniqueName;

                        int existing = TechniqueSlotStorage.getStoredTechnique(player, slot);
                        String existingName = TechniqueSlotStorage.getStoredTechniqueName(player, slot);
                        boolean same = isSameTechniqueRegistration(player, existing, existingName, selected, name);

                        if (same) {
                            TechniqueSlotStorage.clearStoredTechnique(player, slot);
                            sendMessage(player, "jja.message.skill_unregistered", slot, null);
                        } else {
                            TechniqueSlotStorage.setStoredTechnique(player, slot, selected, name);
                            sendMessage(player, "jja.message.skill_registered", slot, name);
                        }

                        syncSlotState(player);
                    });
        } catch (Exception e) {
            debugLog("SlotKeyStatePacket: register failed", e);
        }
    }

    /**
     * Sets or clears the Geto summon name override for this slot and then runs
     * KeyUseMainSkillOnKeyPressedProcedure for the player. Exceptions are debug-logged rather than
     * propagated, so handle's finally block still runs.
     */
    private static void handleActivate(Player player, int slot, int storedTechnique) {
        try {
            prepareGetoSummonNameOverride(player, slot, storedTechnique);
            KeyUseMainSkillOnKeyPressedProcedure.execute(
                    player.m_9236_(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player);
        } catch (Exception e) {
            debugLog("SlotKeyStatePacket: activate failed", e);
        }
    }

    private static void prepareGetoSummonNameOverride(Player player, int slot, int storedTechnique) {
        if (player == null) return;
        // Ids of 100 or more are reduced to their last two digits, so 112 and 12 both count as
        // select 12.
        int select = storedTechnique >= 100 ? storedTechnique % 100 : storedTechnique;
        // Only select 12 for a Geto-role player with a non-empty base name keeps an override.
        // Every other case clears the key, so a name from a previously used slot cannot carry
        // over.
        if (select != 12 || !TechniqueRoleService.isGeto(player)) {
            player.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE");
            return;
        }

        String storedName = TechniqueSlotStorage.getStoredTechniqueName(player, slot);
        String baseName = toBaseSpiritName(storedName);
        if (baseName.isEmpty()) {
            player.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE");
            return;
        }

        player.getPersistentData().m_128359_("JJA_GETO_SUMMON_NAME_OVERRIDE", baseName);
    }

    /**
     * Cuts the name at the first space followed by a multiplication sign, so "Spirit ×3" becomes
     * "Spirit". A name with no such marker is returned trimmed, and null or blank input gives an
     * empty string.
     */
    private static String toBaseSpiritName(String storedName) {
        if (storedName == null) return "";
        String trimmed = storedName.trim();
        if (trimmed.isEmpty()) return "";
        int sep = trimmed.indexOf(" \u00d7");
        if (sep > 0) return trimmed.substring(0, sep).trim();
        return trimmed;
    }

    /**
     * Registrations match when their ids are equal. For select 12 on a Geto-role player, the base
     * spirit names must also match, so "A ×2" and "A ×5" count as the same registration while a
     * different spirit counts as a new one.
     */
    private static boolean isSameTechniqueRegistration(Player player, int existingId, String existingName,
                                                      int selectedId, String selectedName) {
        if (existingId != selectedId) return false;
        int select = selectedId >= 100 ? selectedId % 100 : selectedId;
        if (select == 12 && TechniqueRoleService.isGeto(player)) {
            return toBaseSpiritName(existingName).equals(toBaseSpiritName(selectedName));
        }
        return true;
    }

    /**
     * A null name builds the message with only the slot as its argument, while a non-null but
     * empty name adds an empty component as the second argument. Only server players receive the
     * message.
     */
    private static void sendMessage(Player player, String key, int slot, String name) {
        if (player instanceof ServerPlayer sp) {
            Component nameComp = (name != null && !name.isEmpty())
                    ? TechniqueNameDisplayComponentService.toDisplayComponent(name)
                    : Component.m_237113_("");
            sp.m_213846_(name == null
                    ? Component.m_237110_(key, slot)
                    : Component.m_237110_(key, slot, nameComp));
        }
    }

    /**
     * Exceptions are recorded at debug level only when the debug logging config is enabled;
     * otherwise nothing is recorded.
     */
    private static void debugLog(String msg, Throwable t) {
        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) DordaLinConstants.LOGGER.debug(msg, t);
    }

    /**
     * Sends this player a TechniqueSlotsSyncPacket built from their current state; players that
     * are not server players are skipped.
     */
    private static void syncSlotState(Player player) {
        if (player instanceof ServerPlayer sp) {
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> sp), TechniqueSlotsSyncPacket.fromPlayer(sp));
        }
    }
}
