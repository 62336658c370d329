/*
 * Stand-in for the maker's logging client, which can't be had: the log levels a Logger can be
 * set to, each mapped onto a java.util.logging level.
 */
package com.jaltatia.common.logging.client;

import java.util.logging.Level;

public enum LogLevel {
    INFO(Level.INFO);

    final Level julLevel;

    LogLevel(Level julLevel) {
        this.julLevel = julLevel;
    }
}
