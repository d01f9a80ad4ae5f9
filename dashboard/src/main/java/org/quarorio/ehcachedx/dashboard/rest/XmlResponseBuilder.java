/*
 * Renders a response tree as XML by alternating two steps: close finished elements, then write
 * children until one opens a nested level.
 */
package org.quarorio.ehcachedx.dashboard.rest;

public class XmlResponseBuilder implements ResponseBuilder
{
  public String construct(ResponseElement root)
  {
    XmlDocumentState state = new XmlDocumentState(root);
    while (!state.isEmpty()) {
      state.advance();
      while (state.hasChild())
        if (state.consumeChild())
          break;
    }
    return state.result();
  }

  public String getContentType()
  {
    return "text/xml";
  }
}
