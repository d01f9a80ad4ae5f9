/*
 * Serves a Jetty handler list that passes requests to its children but answers the path /list
 * itself with an HTML page of every public REST method its RestHandler children report. handle
 * first returns on requests HandlerUtils.isTarget rejects, then checks the filtered path info.
 * Only /list is intercepted and marked handled; every other path goes to the HandlerList
 * superclass. The page calls each child's getMethods at request time, so it reflects the handlers
 * present when it is requested.
 */
package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.monitor.rest.RestMethodInfo;
import org.quarorio.ehcachedx.monitor.rest.Visibility;
import org.quarorio.ehcachedx.monitor.util.HandlerUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.Handler;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;

public class RestHandlerList extends HandlerList {

    /**
     * Compared with the path info after HandlerUtils.filterPathInfo, not with the raw target path.
     */
    public static final String LIST_METHODS_PATH = "/list";

    @Override
    public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response, final int dispatch) throws IOException, ServletException {
        // A rejected request returns without setHandled, so neither this list nor its children
        // process it.
        if (!HandlerUtils.isTarget(path)) { return; }

        final String pathInfo = HandlerUtils.filterPathInfo(request.getPathInfo());

        // The method list answers the request alone; no child handler sees it.
        if (LIST_METHODS_PATH.equals(pathInfo)) {
            outputMethods(response);
            ((Request) request).setHandled(true);
            return;
        }

        super.handle(path, request, response, dispatch);
    }

    private void outputMethods(final HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        final PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Supported methods</title>");
        out.println("<style type=\"text/css\">");
        out.println("a {text-decoration: none}");
        out.println("a:hover {text-decoration: underline}");
        out.println("</style>");
        out.println("</head>");
        out.println("<body>");
        out.println("<h1><form action=\"http://docs.example/web/display/docs/Ehcache+Monitor\" style=\"float: right; margin: 0; padding: 0;\"><input type=\"button\" value=\"Help / Documentation / Support\" onclick=\"window.open('http://docs.example/web/display/docs/Ehcache+Monitor')\"/></form>Supported methods</h1>");
        out.println("<ul>");

        // TreeMap keys the methods by name, so the page lists them alphabetically, and a name
        // reported by two handlers appears once, with the info of the later handler.
        final SortedMap<String, RestMethodInfo> methods = new TreeMap<String, RestMethodInfo>();
        for (final Handler handler : getHandlers()) {
            if (handler instanceof RestHandler) {
                final RestHandler restHandler = (RestHandler) handler;
                methods.putAll(restHandler.getMethods());
            }
        }

        for (final Map.Entry<String, RestMethodInfo> entry : methods.entrySet()) {
            // Methods marked PRIVATE, or with no visibility at all, are left out of the page.
            if (Visibility.PUBLIC.equals(entry.getValue().getVisibility())) {
                out.print("<li>");
                // Each link points to /monitor/ plus the method name, the same name the list
                // displays.
                out.print("<a href=\"" + "/monitor/" + entry.getKey() + "\">");
                out.print(entry.getKey());
                out.print("( ");
                // first is shared by both loops so commas separate all parameters; e.g. required
                // {name} and optional {address, port} print as stats( name, [address], [port] ),
                // and null entries are skipped without adding a comma.
                boolean first = true;
                if (null != entry.getValue().getRequired()) {
                    for (final String required : entry.getValue().getRequired()) {
                        if (required != null) {
                            if (!first) {
                                out.print(", ");
                            }
                            out.print(required);
                            first = false;
                        }
                    }
                }
                if (null != entry.getValue().getOptional()) {
                    for (final String optional : entry.getValue().getOptional()) {
                        if (optional != null) {
                            if (!first) {
                                out.print(", ");
                            }
                            out.print("[");
                            out.print(optional);
                            out.print("]");
                            first = false;
                        }
                    }
                }
                out.print(" )");
                out.print("</a>");
                out.println("</li>");
            }
        }

        out.println("</ul>");
        out.println("</body></html>");
        out.close();
        // The status is set only after the body is written and the writer closed.
        response.setStatus(HttpServletResponse.SC_OK);
    }

}
