package org.quarorio.ehcachedx.dashboard;

/**
 * A basic exception thrown by the components of the dashboard server library.
 */
public class DashboardException extends Exception {

    /**
     * Passes a null cause explicitly, so getCause() returns null for message-only errors.
     */
    public DashboardException(String message) {
        super(message, null);
    }

    public DashboardException(String message, Throwable cause) {
        super(message, cause);
    }

}
