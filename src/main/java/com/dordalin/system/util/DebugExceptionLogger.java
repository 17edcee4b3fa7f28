/*
 * Logs a message and its throwable at debug level only when the logger has debug enabled, and
 * swallows any failure thrown by the logging call itself.
 */
package com.dordalin.system.util;

import com.dordalin.system.constant.DordaLinConstants;

public final class DebugExceptionLogger {
    private DebugExceptionLogger() {
    }

    public static void debug(String message, Throwable throwable) {
        try {
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug(message, throwable);
            }
        } catch (Throwable ignored) {
        }
    }
}
