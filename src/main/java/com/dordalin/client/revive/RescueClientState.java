package com.dordalin.client.revive;

/**
 * Keeps the rescue countdown visible only while updates keep coming: each set with true gives a
 * lifetime of 10 ticks, and tick clears the state once that lifetime runs out.
 */
public final class RescueClientState {

    private RescueClientState() {}

    private static boolean active;
    private static int secondsLeft;
    private static int ttlTicks;

    public static void set(boolean isActive, int secondsRemaining) {
        active = isActive;
        secondsLeft = Math.max(0, secondsRemaining);
        ttlTicks = active ? 10 : 0;
    }

    public static void tick() {
        if (!active) return;
        // After set(true, 5) with no further set, the tenth tick brings ttlTicks to 0 and
        // deactivates the state.
        ttlTicks--;
        if (ttlTicks <= 0) {
            active = false;
            secondsLeft = 0;
            ttlTicks = 0;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static int getSecondsLeft() {
        return secondsLeft;
    }

    public static void reset() {
        active = false;
        secondsLeft = 0;
        ttlTicks = 0;
    }
}
