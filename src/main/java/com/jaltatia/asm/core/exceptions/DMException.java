package com.jaltatia.asm.core.exceptions;

/**
 * Checked exception of the data managers: the store could not be read or written.
 */
public class DMException extends Exception {
    private static final long serialVersionUID = 1L;

    public DMException(String msg) {
        super(msg);
    }

    public DMException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
