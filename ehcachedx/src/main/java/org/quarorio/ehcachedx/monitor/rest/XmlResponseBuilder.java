/*
 * Renders a ResponseElement tree as indented XML by driving XmlDocumentState.
 */
package org.quarorio.ehcachedx.monitor.rest;

public class XmlResponseBuilder implements ResponseBuilder {

    @Override
    public String construct(final ResponseElement root) {
        final XmlDocumentState state = new XmlDocumentState(root);
        while (!state.isEmpty()) {
            state.advance();
            while (state.hasChild()) {
                // A pushed child becomes the new head, so the loop breaks to let advance and
                // hasChild work on its children first.
                final boolean newHead = state.consumeChild();
                if (newHead) {
                    break;
                }
            }
        }
        return state.result();
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

}
