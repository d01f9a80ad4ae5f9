/*
 * Extends the REST handler for a ServerService so that, besides its own methods, it accepts every
 * method found on CacheManagerServiceAPI and forwards those calls through the service's
 * proxyMethod. The probe method table is built once per handler from that interface.
 * handleRestMethod routes a name found there to the proxy and any other name to RestHandler.
 * getMethods merges both tables for the method list, adding address and port as optional
 * parameters of each probe method.
 */
package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;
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
import org.quarorio.ehcachedx.monitor.service.CacheManagerServiceAPI;
import org.quarorio.ehcachedx.monitor.service.ServerService;
import org.quarorio.ehcachedx.monitor.monitor.ProxiedRestMethodException;
import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class ServerHandler extends RestHandler<ServerService> {

    private static final Class<CacheManagerServiceAPI> probeClass = CacheManagerServiceAPI.class;
    /**
     * Read-only table of probe method names and their parameter info, used both for routing
     * requests and for getMethods.
     */
    private final SortedMap<String, RestMethodInfo> probeMethods = Collections
            .unmodifiableSortedMap(getClassMethodNames(probeClass, null));

    public ServerHandler(final ServerService service) {
        super(service);
    }

    @Override
    protected RestResponse handleRestMethod(final HttpServletRequest request, final HttpServletResponse response, final String methodName,
                                            final ResponseBuilder responseBuilder) throws ServletException {
        if (probeMethods.containsKey(methodName)) {
            // The response is built before proxying so the proxied call fills the same
            // RestResponse that is returned.
            final RestResponse restResponse = buildRestResponse(response, methodName, responseBuilder);
            try {
                // The name is passed through StringUtils.addMethodNamePrefix with "probe" before
                // proxying, while the lookup above uses the name as requested.
                target.proxyMethod(StringUtils.addMethodNamePrefix(methodName, "probe"), new RestRequest(request), restResponse);
                return restResponse;
            } catch (final ProxiedRestMethodException e) {
                // Both failure paths write the error to the client first and then rethrow as
                // ServletException, so the caller sees the failure too.
                outputError(response, e.getMessage());
                throw new ServletException(e.getMessage());
            } catch (final IOException e) {
                outputException(response, e);
                throw new ServletException(e);
            }
        } else {
            return super.handleRestMethod(request, response, methodName, responseBuilder);
        }
    }

    @Override
    public SortedMap<String, RestMethodInfo> getMethods() {
        final SortedMap<String, RestMethodInfo> methods = new TreeMap<String, RestMethodInfo>();
        // Probe entries are put after the superclass entries, so a probe method replaces a handler
        // method of the same name.
        methods.putAll(super.getMethods());
        for (final Map.Entry<String, RestMethodInfo> entry : probeMethods.entrySet()) {
            final RestMethodInfo info = entry.getValue();
            // LinkedHashSet keeps the declared optional order and drops repeats: optional {cache,
            // port} becomes {cache, port, address}.
            final LinkedHashSet<String> optionalSet = new LinkedHashSet<String>();
            if (null != info.getOptional()) {
                for (final String optional : info.getOptional()) {
                    optionalSet.add(optional);
                }
            }
            optionalSet.add("address");
            optionalSet.add("port");
            final String[] optionalAdapted = new String[optionalSet.size()];
            optionalSet.toArray(optionalAdapted);
            // Required parameters and visibility carry over unchanged; the description does not,
            // since the three-argument constructor sets it to null.
            methods.put(entry.getKey(), new RestMethodInfo(info.getRequired(), optionalAdapted, info.getVisibility()));
        }
        return methods;
    }

}
