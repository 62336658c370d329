package com.jaltatia.asm.core;

/**
 * State shared across the server.
 */
public class AsmCommon {
    /**
     * True only while unit tests run; it opens the test-only side doors such as
     * CommProfileDAO.setLocalOnly.
     */
    public static boolean jUnitEnvironment = false;
}
