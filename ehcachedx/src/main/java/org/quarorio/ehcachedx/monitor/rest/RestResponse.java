/*
 * Root node of a REST response tree, named response and without a parent, that also holds the
 * servlet response and the builder used to write it. Once the tree is filled, outputResponse sets
 * the builder's content type, writes the constructed body and closes the writer.
 */
package org.quarorio.ehcachedx.monitor.rest;

import java.io.IOException;
import java.io.PrintWriter;

import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.org.mortbay.jetty.Response;

/**
 * Class whose sole purpose is to encapsulate the <code>HttpServletResponse</code> and the builder.
 */
public class RestResponse extends ResponseElement {

    private final ResponseBuilder responseBuilder;
    private final HttpServletResponse response;

    public RestResponse(final HttpServletResponse response, final ResponseBuilder responseBuilder) {
        super("response", null);
        this.response = response;
        this.responseBuilder = responseBuilder;
    }

    public void outputResponse() throws IOException {
        // Reuses the status already set, which requires the servlet response to be Jetty's
        // Response.
        print(((Response) response).getStatus());
    }

    private void print(final int code) throws IOException {
        response.setContentType(responseBuilder.getContentType());
        response.setStatus(code);
        final PrintWriter out = response.getWriter();
        out.print(responseBuilder.construct(this));
        out.close();
    }

}
