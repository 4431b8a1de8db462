/*
 * Wraps a java.util.logging Logger named after a class and maps debug, info, warn and error to
 * FINE, INFO, WARNING and SEVERE. Debug output passes two gates: a flag held by this wrapper and
 * the logger's own level.
 */
package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-class logger on java.util.logging. Debug messages go out at FINE, and only while debug is
 * enabled for the class by configureDebugEnabled.
 */
public final class Logging {

    private final Logger logger;
    /**
     * Starts on and is held per instance: each getLogging call builds a new wrapper, so turning it
     * off here leaves other wrappers for the same class on. Volatile, so a change is seen by
     * threads that are already logging.
     */
    private volatile boolean debug = true;

    private Logging(Logger logger) {
        this.logger = logger;
    }

    public static Logging getLogging(Class<?> clazz) {
        return new Logging(Logger.getLogger(clazz.getName()));
    }

    public void configureDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public boolean debugEnabled() {
        // True only when the flag is set and FINE passes the logger's level, so callers can skip
        // building costly messages.
        return debug && logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable t) {
        // Checks only the flag; the logger still drops the record if its level excludes FINE.
        if (debug)
            logger.log(Level.FINE, message, t);
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public void info(String message, Throwable t) {
        logger.log(Level.INFO, message, t);
    }

    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
