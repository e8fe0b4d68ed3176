/*
 * Forwards messages to a java.util.logging Logger of the same name, mapping debug, info, warn and
 * error to FINE, INFO, WARNING and SEVERE. Each getCategory call makes a new wrapper, but
 * Logger.getLogger hands back the one logger kept for that name.
 */
package com.garnetor.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logging category, written over java.util.logging.
 */
public class Category {
    private Logger logger;

    protected Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void debug(Object message) {
        // String.valueOf logs a null message as the text null; FINE is below the default logging
        // level, so debug output shows only once that level is lowered.
        logger.log(Level.FINE, String.valueOf(message));
    }

    public void info(Object message) {
        logger.log(Level.INFO, String.valueOf(message));
    }

    public void warn(Object message) {
        logger.log(Level.WARNING, String.valueOf(message));
    }

    public void error(Object message) {
        logger.log(Level.SEVERE, String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}
