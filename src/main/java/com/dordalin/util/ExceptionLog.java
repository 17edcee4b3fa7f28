/*
 * Logs a message and throwable at debug level only when the logger has debug enabled, swallowing
 * any failure raised by the logging itself.
 */
package com.dordalin.util;

import com.dordalin.constant.DordaLinConstants;

public final class ExceptionLog {
    private ExceptionLog() {
    }

    public static void debug(String message, Throwable t) {
        try {
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug(message, t);
            }
        } catch (Throwable ignored) {
        }
    }
}
