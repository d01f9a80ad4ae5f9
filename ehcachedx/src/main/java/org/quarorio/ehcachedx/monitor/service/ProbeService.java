/*
 * Answers a reachability check by echoing the required challenge parameter back as the response
 * value, which ProbeRegistrationService.registerProbe compares with the challenge it sent.
 */
package org.quarorio.ehcachedx.monitor.service;

import java.io.IOException;

import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.rest.Visibility;

public class ProbeService {
	@RestMethod(visibility = Visibility.PRIVATE, required = { "challenge" })
	public void checkProbe(RestRequest request, RestResponse response) throws IOException {
		response.value(request.getParameter("challenge"));
	}
}
