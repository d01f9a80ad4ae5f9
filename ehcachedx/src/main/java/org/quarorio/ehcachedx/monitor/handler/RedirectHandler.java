package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;
import java.util.Map;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * Redirects requests for the paths it knows to their targets, e.g. "/" to "/monitor".
 */
public class RedirectHandler extends AbstractHandler {

    private final Map<String, String> redirects;

    public RedirectHandler(Map<String, String> redirects) {
        // The map is kept as it is passed in, not copied, so later changes to it change the
        // redirects.
        this.redirects = redirects;
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        // Matches the whole target path exactly. Paths with no entry are left unhandled for the
        // handlers that follow.
        String location = redirects.get(target);
        if (location != null) {
            response.sendRedirect(location);
            ((Request) request).setHandled(true);
        }
    }
}
