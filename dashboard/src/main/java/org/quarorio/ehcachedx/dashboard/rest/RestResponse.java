/*
 * Serves as the root element, named "response", of a reply tree; outputResponse renders it with
 * the given builder, sets content type and status 200, writes the body and closes the writer. end
 * on this root returns null.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.io.IOException;
import java.io.PrintWriter;

import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;

public class RestResponse extends ResponseElement {

	private final ResponseBuilder responseBuilder;
	private final HttpServletResponse response;

	public RestResponse(HttpServletResponse response, ResponseBuilder responseBuilder) {
		super("response", null);
		this.response = response;
		this.responseBuilder = responseBuilder;
	}

	public void outputResponse() throws IOException {
		print(HttpServletResponse.SC_OK);
	}

	private void print(int code) throws IOException {
		response.setContentType(this.responseBuilder.getContentType());
		response.setStatus(code);
		PrintWriter out = response.getWriter();
		out.print(this.responseBuilder.construct(this));
		out.close();
	}
}
