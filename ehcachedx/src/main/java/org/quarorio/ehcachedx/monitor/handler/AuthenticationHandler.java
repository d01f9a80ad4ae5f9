package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.monitor.service.AuthenticationService;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * Answers 401 to a request whose "user" and "password" parameters the authentication service does
 * not accept; accepted requests go on to the handlers after it.
 */
public class AuthenticationHandler extends AbstractHandler {

    private final AuthenticationService authenticationService;

    public AuthenticationHandler(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        // The cast requires Jetty's own Request, which is also handed to the service. On success
        // nothing is written and the request stays unhandled, so it goes on.
        if (!authenticationService.authenticate(request.getParameter("user"), request.getParameter("password"), (Request) request)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            ((Request) request).setHandled(true);
        }
    }
}
