/*
 * Turns level changes of the mod's key mappings into network messages and local state.
 * onKeyChanged receives a key id, its KeyMapping and the new level, and drops repeated reports of
 * the same level using a per-mapping KeyState. For named hotkeys it then sends a
 * ServerHotkeyButtonsPacket. For the digit keys key.jja.press_0 to key.jja.press_9 it sends a
 * SlotKeyStatePacket and mirrors the slot press locally. The pressed digit slot is published in
 * the public currentPressedAddonSlot, and TECH_SLOT_REGISTER_MODE in the player's persistent data
 * decides whether a slot key runs a technique or assigns one.
 */
package com.dordalin.client;

import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.network.HotkeyType;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.ServerHotkeyButtonsPacket;
import com.dordalin.network.SlotKeyStatePacket;
import com.dordalin.network.TechniqueSlotAssignPacket;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.BestEffortExecutor;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class ClientKeyHandler {

    private ClientKeyHandler() {}

    /**
     * Tracks the last seen state of each key of the local player, keyed weakly by KeyMapping identity.
     */
    private static final Map<KeyMapping, KeyState> states = new WeakHashMap<>();

    /**
     * 当前"按住中"的增强术式槽位（Addon 槽位 0~9）。 -1 表示未按住。 由 ClientKeyHandler 在槽位键按下/松开时写入。
     *
     * <p>多槽位同时按：保留"最后按下"语义——仅在新按下时覆盖，松开时仅当
     * 当前值等于该槽位才清。
     */
    public static volatile int currentPressedAddonSlot = -1;

    private static final class KeyState {

        boolean wasDown = false;
        // 记录按下时间；不做去抖。
        long downTime = 0L;

    }

    /**
     * 按键变化回调。仅在按键电平变化时处理，不对按键做去抖。
     */
    public static void onKeyChanged(String id, KeyMapping km, boolean isDown) {
        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
            DordaLinConstants.LOGGER.debug("[ClientKeyHandler] onKeyChanged: id={}, isDown={}", id, isDown);
        }
        KeyState st = states.computeIfAbsent(km, k -> new KeyState());

        // 边沿检测：仅在电平变化时处理。自动重复会重复上报 'true'；
        // 我们在下面使用边沿保护以避免重复 toggle。
        if (st.wasDown == isDown) {
            // Example: auto-repeat reports true, true, true, then false; only the first true and
            // the false get past this check.
            return;
        }
        if (isDown) {
            st.downTime = System.currentTimeMillis();
        }
        try {
            switch (id) {
                // Toggle hotkeys send only on the press edge and always with true, so each press
                // sends one packet and a release sends none.
                case "key.jja.press_auto_rct" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.AUTO_RCT_TOGGLE, true));
                    }
                }
                case "key.jja.press_rct_output" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.RCT_OUTPUT_TOGGLE, true));
                    }
                }
                // Brain destruction and curtain forward both edges with the real key level, so the
                // server receives both the press and the release.
                case "key.jja.press_brain_destruction" ->
                    DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.BRAIN_DESTRUCTION, isDown));
                case "key.jja.press_skill_registration" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
                    }
                }
                case "key.jja.press_brain_regeneration" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.BRAIN_REGENERATION_TOGGLE, true));
                    }
                }
                case "key.jja.press_curtain" ->
                    DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.CURTAIN, isDown));
                case "key.jja.press_hollow_wicker_basket" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.HOLLOW_WICKER_BASKET, true));
                    }
                }
                case "key.jja.press_summon_enhancement_toggle" -> {
                    if (isDown) {
                        DordaLinNetworking.PACKETHANDLER.sendToServer(new ServerHotkeyButtonsPacket(HotkeyType.SUMMON_ENHANCEMENT_TOGGLE, true));
                    }
                }
                default -> {
                    // Any other id under key.jja.press_ counts as a slot key only when exactly one
                    // digit follows: key.jja.press_7 gives slot 7, while key.jja.press_12 or
                    // key.jja.press_x falls through and sends nothing.
                    if (id != null && id.startsWith("key.jja.press_")) {
                        String suffix = id.substring("key.jja.press_".length());
                        if (suffix.length() == 1 && Character.isDigit(suffix.charAt(0))) {
                            int slot = suffix.charAt(0) - '0'; // 0-9
                            if (isDown) {
                                // 按下：记录当前按住的槽位
                                currentPressedAddonSlot = slot;
                            } else if (currentPressedAddonSlot == slot) {
                                // 松开：仅当仍指向此槽位时清空
                                currentPressedAddonSlot = -1;
                            }
                            // The slot packet goes to the server on every edge, whatever the
                            // register mode; the two blocks below affect only local state and the
                            // assign packet.
                            DordaLinNetworking.PACKETHANDLER.sendToServer(new SlotKeyStatePacket(slot, isDown));

                            // Local best-effort mirror of V-key semantics.
                            BestEffortExecutor.run(() -> {
                                Minecraft mc = Minecraft.m_91087_();
                                if (mc == null || mc.f_91074_ == null) {
                                    return;
                                }
                                // Register mode is read separately in each block, so the two
                                // blocks split the cases: this one acts only when the mode is off,
                                // and the next only when it is on.
                                boolean registerMode = PlayerPersistentData.getBoolean(mc.f_91074_, "TECH_SLOT_REGISTER_MODE");
                                if (registerMode) {
                                    // Registration goes through TechniqueSlotAssignPacket below.
                                    return;
                                }

                                if (isDown) {
                                    PlayerPersistentData.setInt(mc.f_91074_, "slot_key_pressed_slot", slot);
                                    PlayerPersistentData.setBoolean(mc.f_91074_, "PRESS_SLOT_" + slot, true);
                                    int localStoredTech = TechniqueSlotStorage.getStoredTechnique(mc.f_91074_, slot);
                                    // A stored technique of 0 counts as an empty slot: the press
                                    // is still recorded locally, but the skill procedure is not
                                    // run.
                                    if (localStoredTech != 0) {
                                        KeyUseMainSkillOnKeyPressedProcedure.execute(mc.f_91073_, mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_);
                                    } else if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                        DordaLinConstants.LOGGER.debug("ClientKeyHandler: skip local slot press execution (slot={},unsynced)", slot);
                                    }
                                } else {
                                    // A release runs KeyStartTechniqueOnKeyReleasedProcedure, then
                                    // sets slot_key_pressed_slot back to -1 and PRESS_SLOT_n to
                                    // false, undoing what the press set.
                                    KeyStartTechniqueOnKeyReleasedProcedure.execute(mc.f_91074_);
                                    PlayerPersistentData.setInt(mc.f_91074_, "slot_key_pressed_slot", -1);
                                    PlayerPersistentData.setBoolean(mc.f_91074_, "PRESS_SLOT_" + slot, false);
                                }
                            }, "ClientKeyHandler: mirror V-key (best-effort)");

                            BestEffortExecutor.run(() -> {
                                Minecraft mc = Minecraft.m_91087_();
                                if (mc == null || mc.f_91074_ == null) {
                                    return;
                                }
                                if (PlayerPersistentData.getBoolean(mc.f_91074_, "TECH_SLOT_REGISTER_MODE")) {
                                    // isDown is not checked here, so the assign packet follows
                                    // every edge of the slot key while register mode is set.
                                    DordaLinNetworking.PACKETHANDLER.sendToServer(new TechniqueSlotAssignPacket(slot));
                                }
                            }, "ClientKeyHandler: send TechniqueSlotAssignPacket (best-effort)");
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // A caught failure is only logged, and only when debug logging is on; wasDown is still
            // updated below, so that edge is not handled again.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("[DordaLin] ClientKeyHandler failed", e);
            }
        }
        // Updated only after handling, including after a caught exception, so the next call
        // compares against this level.
        st.wasDown = isDown;
    }

}
