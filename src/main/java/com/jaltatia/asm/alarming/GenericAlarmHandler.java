package com.jaltatia.asm.alarming;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Raises the alarms of the data managers. An alarm is raised by logging it at error level.
 */
public class GenericAlarmHandler {
    private static final Logger log = AsmLogger.getLogger(GenericAlarmHandler.class);

    /**
     * Raises a failure alarm for source, a component that could not do its work because of cause.
     */
    public static void handleFailureEvent(Object source, Throwable cause) {
        final String fcn_name = "handleFailureEvent";
        log.error(fcn_name + ": ALARM: " + source.getClass().getSimpleName() + " failed", cause);
    }
}
