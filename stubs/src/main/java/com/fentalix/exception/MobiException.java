package com.fentalix.exception;

/**
 * Stand-in for the host platform's general runtime exception.
 */
public class MobiException extends RuntimeException {

    /**
     * @param message The message
     */
    public MobiException(String message) {
        super(message);
    }

    /**
     * @param cause The cause
     */
    public MobiException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message The message
     * @param cause   The cause
     */
    public MobiException(String message, Throwable cause) {
        super(message, cause);
    }
}
