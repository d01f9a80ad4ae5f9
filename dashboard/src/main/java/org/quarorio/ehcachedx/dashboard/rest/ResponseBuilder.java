package org.quarorio.ehcachedx.dashboard.rest;

public abstract interface ResponseBuilder
{
  public static final String NEW_LINE = "\n";

  /**
   * Renders the whole tree below root into one string; builders walk the tree by removing
   * children, so a tree can be rendered only once.
   */
  public abstract String construct(ResponseElement root);

  public abstract String getContentType();
}
