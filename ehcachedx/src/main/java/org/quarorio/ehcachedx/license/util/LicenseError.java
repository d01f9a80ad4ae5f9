package org.quarorio.ehcachedx.license.util;

/**
 * Unchecked: a license that cannot be found or read.
 */
public class LicenseError extends RuntimeException {

    public LicenseError(String message) {
        super(message);
    }

    public LicenseError(String message, Throwable cause) {
        super(message, cause);
    }
}
