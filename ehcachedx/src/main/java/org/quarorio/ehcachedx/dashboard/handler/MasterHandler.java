package org.quarorio.ehcachedx.dashboard.handler;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.quarorio.ehcachedx.dashboard.rest.ResponseBuilder;
import org.quarorio.ehcachedx.dashboard.rest.RestMethodInfo;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.CacheManagerService;
import org.quarorio.ehcachedx.dashboard.service.MasterService;
import org.quarorio.ehcachedx.dashboard.service.master.ProxiedRestMethodException;
import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;

/**
 * REST handler for MasterService that also serves every method of the clients' CacheManagerService,
 * forwarding those calls to the clients through the service.
 */
public class MasterHandler extends RestHandler<MasterService> {

    /**
     * Computed once per handler from CacheManagerService's annotated REST methods. Names listed
     * here are always proxied, even if MasterService declares the same name.
     */
    private final SortedMap<String, RestMethodInfo> clientMethods = Collections
            .unmodifiableSortedMap(getClassMethodNames(CacheManagerService.class));

    public MasterHandler(MasterService service) {
        super(service);
    }

    @Override
    protected RestResponse handleRestMethod(HttpServletRequest request, HttpServletResponse response, String methodName,
                                            ResponseBuilder responseBuilder) throws ServletException {
        if (!clientMethods.containsKey(methodName)) {
            return super.handleRestMethod(request, response, methodName, responseBuilder);
        }
        // The response takes its root name from the client method name, the same as for local
        // calls.
        RestResponse restResponse = buildRestResponse(response, methodName, responseBuilder);
        try {
            target.proxyMethod(methodName, new RestRequest(request), restResponse);
            return restResponse;
        } catch (ProxiedRestMethodException e) {
            // Only the message is sent back, as plain text with status 500.
            outputError(response, e.getMessage());
            throw new ServletException(e.getMessage());
        } catch (IOException e) {
            outputException(response, e);
            throw new ServletException(e);
        }
    }

    /**
     * The client methods take the address and port of one client as optional parameters.
     */
    @Override
    public SortedMap<String, RestMethodInfo> getMethods() {
        SortedMap<String, RestMethodInfo> methods = new TreeMap<String, RestMethodInfo>(super.getMethods());
        for (Map.Entry<String, RestMethodInfo> entry : clientMethods.entrySet()) {
            // A LinkedHashSet keeps the method's own optional names first and drops duplicates, so
            // ["name","port"] becomes ["name","port","address"].
            LinkedHashSet<String> optional = new LinkedHashSet<String>();
            Collections.addAll(optional, entry.getValue().getOptional());
            optional.add("address");
            optional.add("port");
            // Required parameters stay as declared. A client method replaces a master method of
            // the same name.
            methods.put(entry.getKey(), new RestMethodInfo(entry.getValue().getRequired(), optional.toArray(new String[0])));
        }
        return methods;
    }
}
