/*
 * Builds dashboard REST requests and sends them through HttpUtils, returning the response body as
 * a string. registerClient sends a client's address, port and optional name to the master, and
 * checkClient sends a challenge to a client.
 */
package org.quarorio.ehcachedx.dashboard.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DashboardRestProxy {
  
  public static String registerClient(final String address, final Integer port, final String name,
      final String masterAddress, final Integer masterPort) throws IOException {
    final List<String> paramsAndValuesList = new ArrayList<String>();
    paramsAndValuesList.add("address");
    // String.valueOf sends a null address or port as the text null instead of leaving it out.
    paramsAndValuesList.add(String.valueOf(address));
    paramsAndValuesList.add("port");
    paramsAndValuesList.add(String.valueOf(port));
    // Only the name is optional: when it is null, the name pair is left out.
    if (name != null) {
      paramsAndValuesList.add("name");
      paramsAndValuesList.add(name);
    }
    
    final String[] paramsAndValues = new String[paramsAndValuesList.size()];
    paramsAndValuesList.toArray(paramsAndValues);
    
    return HttpUtils.getHttpConnectionContent(masterAddress, masterPort, dashboard("registerClient"),
      paramsAndValues);
  }
    
  public static String checkClient(final String address, final Integer port, final String challenge)
      throws IOException {
    return HttpUtils.getHttpConnectionContent(address, port, dashboard("checkClient"), "challenge", challenge);
  }
  
  /**
   * For example, dashboard("checkClient") gives /dashboard/checkClient.
   */
  public static String dashboard(final String method) {
    return "/dashboard" + "/" + method;
  }
}
