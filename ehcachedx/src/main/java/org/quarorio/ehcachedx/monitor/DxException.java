package org.quarorio.ehcachedx.monitor;

/**
 * Thrown when any exception occurs in running a {@link DxService}.
 */
public class DxException extends Exception {

    public DxException(String message) {
        // No cause yet, so one may still be attached with initCause.
        super(message);
    }

    public DxException(String message, Throwable cause) {
        super(message, cause);
    }
}
