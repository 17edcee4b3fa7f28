package com.dordalin.entity.effect;

/**
 * Context marker for combo attacks that are executed INSIDE a barrage attack.
 *
 * During a barrage attack, multiple hits can occur in quick succession.
 */
public final class ComboBlackFlashContext {
	private ComboBlackFlashContext() {
		// Utility class: prevent instantiation
	}
	/**
	 * The flag is per thread, so a barrage on one thread never affects hits on another.
	 */
	private static final ThreadLocal<Boolean> IN_BARRAGE_ATTACK =
			ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** Call at the START of your barrage attack sequence. */
	public static void enterBarrageAttack() {
		IN_BARRAGE_ATTACK.set(Boolean.TRUE);
	}

	/** Call at the END of your barrage attack sequence (always in a finally block). */
	public static void exitBarrageAttack() {
		// remove() drops the entry, so the next read falls back to FALSE. This is not a counter:
		// one exit after nested enters clears the flag.
		IN_BARRAGE_ATTACK.remove();
	}

	/** Combo attacks can check this. */
	public static boolean isInBarrageAttack() {
		return Boolean.TRUE.equals(IN_BARRAGE_ATTACK.get());
	}
}
