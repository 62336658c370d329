package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one Logger per class, so that two requests for the same class give the same object.
 */
public class AsmLogger {
    private static final ConcurrentMap<Class<?>, Logger> loggers = new ConcurrentHashMap<Class<?>, Logger>();

    public static Logger getLogger(Class<?> clazz) {
        Logger logger = loggers.get(clazz);
        if (logger == null) {
            Logger created = new Logger(clazz.getName());
            logger = loggers.putIfAbsent(clazz, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }
}
