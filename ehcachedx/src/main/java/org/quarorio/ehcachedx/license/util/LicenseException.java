package org.quarorio.ehcachedx.license.util;

/**
 * A license whose content is not valid.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
