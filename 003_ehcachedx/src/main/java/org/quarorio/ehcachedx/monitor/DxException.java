package org.quarorio.ehcachedx.monitor;

/**
 * Thrown when any exception occurs in running a {@link DxService}.
 */
public class DxException extends Exception {

    public DxException(String message) {
        // Same as passing no cause; kept so both constructors go through the two-argument super
        // call.
        super(message, null);
    }

    public DxException(String message, Throwable cause) {
        super(message, cause);
    }
}
