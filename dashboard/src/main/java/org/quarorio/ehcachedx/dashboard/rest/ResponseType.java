/*
 * Maps a response format to its builder; each constant keeps one builder instance, reused for
 * every response in that format.
 */
package org.quarorio.ehcachedx.dashboard.rest;

public enum ResponseType
{
  TXT {
    private final ResponseBuilder builder = new TextResponseBuilder();

    public ResponseBuilder getResponseBuilder() {
      return this.builder;
    }
  },
  XML {
    private final ResponseBuilder builder = new XmlResponseBuilder();

    public ResponseBuilder getResponseBuilder() {
      return this.builder;
    }
  };

  public abstract ResponseBuilder getResponseBuilder();
}
