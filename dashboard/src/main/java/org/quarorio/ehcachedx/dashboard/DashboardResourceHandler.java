/*
 * Serves static dashboard content only for paths that HandlerUtils accepts as targets: any other
 * path yields null, and an accepted path is filtered by HandlerUtils before Jetty's normal
 * resource lookup.
 */
package org.quarorio.ehcachedx.dashboard;

import java.net.MalformedURLException;

import org.quarorio.ehcachedx.dashboard.util.HandlerUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;

public class DashboardResourceHandler extends ResourceHandler {

    @Override
    public Resource getResource(String path) throws MalformedURLException {
        if(!HandlerUtils.isTarget(path)) return null;
        return super.getResource(HandlerUtils.filterPathInfo(path));
    }
    
}
