/*
 * Fixes the locales used for protocol text so output does not vary with the device's default
 * locale.
 */
package com.uk.tsl.rfid.asciiprotocol;

import java.util.Locale;

/**
 * Values shared across the protocol library
 */
public final class Constants {

    /**
     * The locale used to format command lines, so digits stay ASCII
     */
    public static final Locale COMMAND_LOCALE = Locale.US;

    /**
     * The locale used for error and message text
     */
    public static final Locale ERROR_LOCALE = Locale.US;

    /**
     * Private so the class is never instantiated.
     */
    private Constants() {
    }
}
