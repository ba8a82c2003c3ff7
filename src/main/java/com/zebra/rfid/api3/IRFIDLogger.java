/*
 * Hands out one logger per name from a static map, creating it on the first request. The whole
 * method holds the class lock, so concurrent callers asking for the same name get the same
 * instance.
 */
package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger shared by the reader instances: one per name, not registered with the LogManager, so
 * records go only to the handlers added to it. Level OFF until a caller raises it.
 */
public class IRFIDLogger extends Logger {
    private static final Map<String, IRFIDLogger> loggers = new HashMap<>();

    private IRFIDLogger(String name) {
        // A null resource bundle name means messages are logged as given, without localisation.
        super(name, null);
        setLevel(Level.OFF);
    }

    public static synchronized IRFIDLogger getLogger(String name) {
        return loggers.computeIfAbsent(name, IRFIDLogger::new);
    }

    /**
     * Logs the message with the tag as its source.
     */
    public void log(Level level, String tag, String msg) {
        // The tag fills the record's source class and the source method is left null.
        logp(level, tag, null, msg);
    }
}
