/*
 * Checked exception that carries a message, a cause, or both, so callers must declare or catch the
 * failures it reports.
 */
package com.pax.nebula.exception;

/**
 * The type Px nebula exception.
 */
public class PxNebulaException extends Exception {
    private static final long serialVersionUID = 1L;

    public PxNebulaException(String message, Throwable cause) {
        super(message, cause);
    }

    public PxNebulaException(String message) {
        super(message);
    }

    public PxNebulaException(Throwable cause) {
        super(cause);
    }
}
