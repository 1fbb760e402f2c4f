package com.fentalix.rest.util;

/**
 * Stand-in for the host platform's exception for something that is not found.
 */
public class MobiNotFoundException extends RuntimeException {

    /**
     * @param message The message
     */
    public MobiNotFoundException(String message) {
        super(message);
    }
}
