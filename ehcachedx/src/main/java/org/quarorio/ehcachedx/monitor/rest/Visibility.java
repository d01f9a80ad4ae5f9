package org.quarorio.ehcachedx.monitor.rest;

public enum Visibility {

    /**
     * Public methods are displayed in the handlers' method's list
     */
    PUBLIC,

    /**
     * Private methods are not displayed
     */
    PRIVATE;

}
