package org.quarorio.ehcachedx.monitor.handler;

import java.net.MalformedURLException;

import org.quarorio.ehcachedx.monitor.util.HandlerUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;

/**
 * Serves the static content for paths under /monitor, looked up without that prefix.
 */
public class DxResourceHandler extends ResourceHandler {

    @Override
    public Resource getResource(String path) throws MalformedURLException {
        // Paths outside /monitor give null, so nothing is served for them. A matching path drops
        // the prefix, so /monitor/x.html looks up /x.html.
        if (!HandlerUtils.isTarget(path)) {
            return null;
        }
        return super.getResource(HandlerUtils.filterPathInfo(path));
    }
}
