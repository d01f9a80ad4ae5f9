package org.quarorio.ehcachedx.dashboard.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.quarorio.ehcachedx.dashboard.rest.RestMethodInfo;
import org.quarorio.ehcachedx.dashboard.util.HandlerUtils;
import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.org.mortbay.jetty.Handler;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;

/**
 * Handler list that also answers "/dashboard/list" with an HTML page of the methods of its
 * RestHandler children.
 */
public class RestHandlerList extends HandlerList {

    public static final String LIST_METHODS_PATH = "/list";

    @Override
    public void handle(String path, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        if (!HandlerUtils.isTarget(path)) {
            return;
        }
        if (LIST_METHODS_PATH.equals(HandlerUtils.filterPathInfo(request.getPathInfo()))) {
            outputMethods(response);
            ((Request) request).setHandled(true);
            return;
        }
        super.handle(path, request, response, dispatch);
    }

    private void outputMethods(HttpServletResponse response) throws IOException {
        SortedMap<String, RestMethodInfo> methods = new TreeMap<String, RestMethodInfo>();
        for (Handler handler : getHandlers()) {
            if (handler instanceof RestHandler) {
                methods.putAll(((RestHandler<?>) handler).getMethods());
            }
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Supported methods</title></head><body>");
        out.println("<h1>Supported methods</h1>");
        out.println("<ul>");
        for (Map.Entry<String, RestMethodInfo> entry : methods.entrySet()) {
            StringBuilder parameters = new StringBuilder();
            for (String required : entry.getValue().getRequired()) {
                parameters.append(parameters.length() > 0 ? ", " : "").append(required);
            }
            for (String optional : entry.getValue().getOptional()) {
                parameters.append(parameters.length() > 0 ? ", " : "").append('[').append(optional).append(']');
            }
            out.println("<li><a href=\"/dashboard/" + entry.getKey() + "\">" + entry.getKey() + "( " + parameters + " )</a></li>");
        }
        out.println("</ul>");
        out.println("</body></html>");
        out.close();
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
