/*
 * Turns a ResponseElement tree into a body string of a given content type.
 */
package org.quarorio.ehcachedx.monitor.rest;

public interface ResponseBuilder {

    public static final String NEW_LINE = "\n";

    public String construct(ResponseElement root);

    public String getContentType();

}
