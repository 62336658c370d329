package com.jaltatia.asm.ppm;

/**
 * A notification handed to PPMAgent.ppmNotify; its content is defined by the agent's callers.
 */
public interface PPMNotification {
}
