/*
 * Turns a ResponseElement tree into a response body and names its content type.
 */
package org.quarorio.ehcachedx.dashboard.rest;

public interface ResponseBuilder
{
  public static final String NEW_LINE = "\n";

  public String construct(ResponseElement root);

  public String getContentType();
}
