/*
 * Holds the client's copy of the downed state: the downed flag, a seconds counter and a revive
 * count set from outside, a flag limiting the choice screen to one automatic opening per downed
 * period, and a local core-mode tick counter. The screen handler calls onClientTickEnd on each
 * tick while downed, and core becomes clickable after 120 counted ticks. coreAwakenSent lets the
 * caller send the core awaken packet only once per core-mode period. Leaving the downed state, or
 * calling reset, closes an open DownedChoiceScreen.
 */
package com.dordalin.client.revive;

import com.dordalin.client.gui.revive.DownedChoiceScreen;
import com.dordalin.system.util.DebugExceptionLogger;

import net.minecraft.client.Minecraft;

public final class DownedClientState {

    private DownedClientState() {
    }

    private static boolean downed;
    private static boolean coreMode;
    private static int secondsLeft;

    private static int reviveRemaining;

    private static boolean screenShown;

    private static int coreModeTicks;

    private static boolean coreAwakenSent;

    public static void set(boolean isDowned, int secondsRemaining) {
        boolean wasDowned = downed;
        downed = isDowned;
        // Negative values are clamped to 0.
        secondsLeft = Math.max(0, secondsRemaining);

        // Leaving the downed state clears every sub-state and closes the choice screen; a failure
        // while closing it is only logged, so the field updates still stand.
        if (!downed) {
            screenShown = false;
            coreMode = false;
            reviveRemaining = 0;

            coreModeTicks = 0;
            coreAwakenSent = false;

            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91080_ instanceof DownedChoiceScreen) {
                    mc.m_91152_(null);
                }
            } catch (Throwable t) {
                DebugExceptionLogger.debug("DownedClientState: failed to close DownedChoiceScreen", t);
            }
        } else if (!wasDowned && downed) {
            screenShown = false;
        }
    }

    public static boolean isDowned() {
        return downed;
    }

    /** Sets core mode; entering or leaving it restarts the local core timer. */
    public static void setCoreMode(boolean value) {
        boolean was = coreMode;
        coreMode = value;

        // Entering core mode zeroes the timer, and so does any call with false; a repeated true
        // call leaves the timer running.
        if (coreMode && !was) {
            coreModeTicks = 0;
            coreAwakenSent = false;
        }

        if (!coreMode) {
            coreModeTicks = 0;
            coreAwakenSent = false;
        }
    }

    public static boolean isCoreMode() {
        return coreMode;
    }

    /** Local timer for CORE mode. */
    public static void onClientTickEnd() {
        if (!downed) {
            coreModeTicks = 0;
            coreAwakenSent = false;
            return;
        }
        if (!coreMode) {
            coreModeTicks = 0;
            coreAwakenSent = false;
            return;
        }
        // The cap stops the counter from wrapping to a negative value during a very long stay.
        if (coreModeTicks < Integer.MAX_VALUE) coreModeTicks++;
    }

    /** True only once when conditions for sending CoreAwaken are satisfied. */
    public static boolean shouldSendCoreAwakenPacketNow() {
        if (!isCoreClickable()) return false;
        if (coreAwakenSent) return false;
        return true;
    }

    public static void markCoreAwakenPacketSent() {
        coreAwakenSent = true;
    }

    public static int getCoreModeSecondsElapsed() {
        if (!downed || !coreMode) return 0;
        // Uses integer division: 119 ticks gives 5 seconds and 120 gives 6, which is the first
        // value at which isCoreClickable returns true.
        return Math.max(0, coreModeTicks / 20);
    }

    /** CORE becomes clickable after 6 seconds in core mode. */
    public static boolean isCoreClickable() {
        return downed && coreMode && getCoreModeSecondsElapsed() >= 6;
    }

    public static int getSecondsLeft() {
        return secondsLeft;
    }

    public static void setReviveRemaining(int remaining) {
        reviveRemaining = Math.max(0, remaining);
    }

    public static int getReviveRemaining() {
        return reviveRemaining;
    }

    public static boolean shouldShowScreen() {
        return downed && !screenShown;
    }

    public static void markScreenShown() {
        screenShown = true;
    }

    public static void reset() {
        downed = false;
        coreMode = false;
        secondsLeft = 0;
        reviveRemaining = 0;
        screenShown = false;

        coreModeTicks = 0;
        coreAwakenSent = false;

        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91080_ instanceof DownedChoiceScreen) {
                mc.m_91152_(null);
            }
        } catch (Throwable t) {
            DebugExceptionLogger.debug("DownedClientState: failed to close DownedChoiceScreen (reset)", t);
        }
    }
}
