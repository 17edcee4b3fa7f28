/*
 * Runs a task or computes a value while containing ordinary exceptions. Errors are rethrown, while
 * any Exception is logged with the given context. For the value variants, the exception is
 * replaced by a fallback. The debug-logging config decides between a debug entry with the full
 * stack trace and a one-line warning holding only the exception text.
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import java.util.function.Supplier;

public final class BestEffortExecutor {

    private BestEffortExecutor() {
    }

    public static void run(Runnable r, String context) {
        try {
            r.run();
        } catch (Error e) {
            // Never swallow JVM errors — propagate immediately.
            throw e;
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug(context, e);
            } else {
                // Only the exception's toString reaches the warning, so stack traces are visible
                // only when debug logging is enabled.
                DordaLinConstants.LOGGER.warn(context + " — suppressed: " + e.toString());
            }
        }
    }

    /**
     * The fallback def is returned exactly as passed in, so a null def makes failures return null.
     */
    public static <T> T get(Supplier<T> s, T def, String context) {
        try {
            return s.get();
        } catch (Error e) {
            throw e;
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug(context, e);
            } else {
                DordaLinConstants.LOGGER.warn(context + " — suppressed: " + e.toString());
            }
            return def;
        }
    }

    /**
     * The fallback supplier runs only after a failure, so a costly default is never built on
     * success; an exception thrown by defSupplier itself is not caught here.
     */
    public static <T> T get(Supplier<T> s, Supplier<T> defSupplier, String context) {
        try {
            return s.get();
        } catch (Error e) {
            throw e;
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug(context, e);
            } else {
                DordaLinConstants.LOGGER.warn(context + " — suppressed: " + e.toString());
            }
            return defSupplier.get();
        }
    }
}
