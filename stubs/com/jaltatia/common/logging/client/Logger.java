/*
 * Stand-in for the maker's logging client, which can't be had: a small wrapper over
 * java.util.logging with the calls this project makes.
 */
package com.jaltatia.common.logging.client;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger jul;

    public Logger(String name) {
        jul = java.util.logging.Logger.getLogger(name);
    }

    public void setLevel(LogLevel level) {
        jul.setLevel(level.julLevel);
    }

    public boolean isFineEnabled() {
        return jul.isLoggable(Level.FINE);
    }

    public boolean isFinerEnabled() {
        return jul.isLoggable(Level.FINER);
    }

    public boolean isFinestEnabled() {
        return jul.isLoggable(Level.FINEST);
    }

    public void fine(String msg) {
        jul.log(Level.FINE, msg);
    }

    public void finer(String msg) {
        jul.log(Level.FINER, msg);
    }

    public void finest(String msg) {
        jul.log(Level.FINEST, msg);
    }

    public void info(String msg) {
        jul.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        jul.log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t) {
        jul.log(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        jul.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        jul.log(Level.SEVERE, msg, t);
    }
}
