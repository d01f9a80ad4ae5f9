/*
 * Answers a liveness check by echoing the challenge parameter unchanged, so a master such as
 * MasterService.registerClient can compare the reply with the random value it sent.
 */
package org.quarorio.ehcachedx.dashboard.service;

import java.io.IOException;

import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;

public class ClientService {
  
  @RestMethod(required={ RestConstants.PARAM_CHALLENGE })
  public void checkClient(RestRequest request, RestResponse response) throws IOException {
    response.value(request.getParameter(RestConstants.PARAM_CHALLENGE));
  }
  
}
