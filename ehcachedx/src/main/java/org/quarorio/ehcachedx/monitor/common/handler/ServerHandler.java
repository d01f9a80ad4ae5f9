/*
 * A REST handler that adds probe calls to the base handler's methods, taking their names from
 * CacheManagerServiceAPI. A request whose method name is in that table is forwarded to the service
 * with a "probe" prefix; any other name falls through to the base handler. The method listing
 * advertises the probe methods with three extra optional parameters for reaching a probe.
 */
package org.quarorio.ehcachedx.monitor.common.handler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.monitor.rest.ResponseBuilder;
import org.quarorio.ehcachedx.monitor.rest.RestMethodInfo;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.handler.RestHandler;
import org.quarorio.ehcachedx.monitor.monitor.ProxiedRestMethodException;
import org.quarorio.ehcachedx.monitor.service.CacheManagerServiceAPI;
import org.quarorio.ehcachedx.monitor.service.ServerService;
import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class ServerHandler extends RestHandler<ServerService> {

  private final static Class<CacheManagerServiceAPI> probeClass = CacheManagerServiceAPI.class;

  /**
   * Computed once per handler from the interface's methods and wrapped read-only.
   */
  private final SortedMap<String, RestMethodInfo> probeMethods = Collections.unmodifiableSortedMap(getClassMethodNames(probeClass, null));

  public ServerHandler(ServerService service) {
    super(service);
  }

  @Override
  protected RestResponse handleRestMethod(HttpServletRequest request,
                                          HttpServletResponse response,
                                          String methodName,
                                          ResponseBuilder builder) throws ServletException {
    // Probe names are checked first, so a name found both here and in the base handler is proxied.
    if (this.probeMethods.containsKey(methodName)) {
      RestResponse restResponse = buildRestResponse(response, methodName, builder);
      try {
        this.target.proxyMethod(StringUtils.addMethodNamePrefix(methodName, "probe"), new RestRequest(
            request), restResponse);
      } catch (ProxiedRestMethodException e) {
        outputError(response, e.getMessage());
        throw new ServletException(e.getMessage());
      } catch (IOException e) {
        outputException(response, e);
        throw new ServletException(e);
      }
      return restResponse;
    }

    return super.handleRestMethod(request, response, methodName, builder);
  }

  @Override
  public SortedMap<String, RestMethodInfo> getMethods() {
    // A fresh sorted map on each call; probe entries are put after the base ones and replace any
    // with the same name.
    SortedMap<String, RestMethodInfo> methods = new TreeMap<String, RestMethodInfo>();
    methods.putAll(super.getMethods());

    for (Map.Entry<String, RestMethodInfo> entry : this.probeMethods.entrySet()) {
      RestMethodInfo info = entry.getValue();

      // Keeps the original optional order, drops duplicates and appends the connection parameters,
      // e.g. ["limit"] becomes ["limit","address","port","probename"].
      LinkedHashSet<String> optionalSet = new LinkedHashSet<String>();
      if (info.getOptional() != null) optionalSet.addAll(Arrays.asList(info.getOptional()));
      optionalSet.add("address");
      optionalSet.add("port");
      optionalSet.add("probename");
      String[] optionalAdapted = new String[optionalSet.size()];
      optionalSet.toArray(optionalAdapted);
      // A new RestMethodInfo is built, so the shared probe table is left unchanged.
      methods.put(entry.getKey(), new RestMethodInfo(info.getRequired(), optionalAdapted, info
          .getVisibility(), info.getDescription()));
    }

    return methods;
  }

}
