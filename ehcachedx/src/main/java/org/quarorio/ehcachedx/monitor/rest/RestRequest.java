package org.quarorio.ehcachedx.monitor.rest;

import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;

/**
 * The dashboard's request wrapper with the monitor's response types and the caller's address.
 */
public class RestRequest extends org.quarorio.ehcachedx.dashboard.rest.RestRequest {

    private final HttpServletRequest request;

    public RestRequest(final HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    /**
     * Maps by constant name. A monitor ResponseType without a dashboard constant of the same name
     * makes valueOf throw IllegalArgumentException.
     */
    public String[] getParametersAndValuesForResponseType(final ResponseType type) {
        return getParametersAndValuesForResponseType(org.quarorio.ehcachedx.dashboard.rest.ResponseType.valueOf(type.name()));
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }
}
