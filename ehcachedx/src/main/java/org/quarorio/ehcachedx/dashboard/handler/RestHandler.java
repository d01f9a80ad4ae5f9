package org.quarorio.ehcachedx.dashboard.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.dashboard.rest.ResponseBuilder;
import org.quarorio.ehcachedx.dashboard.rest.ResponseType;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestMethodInfo;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.rest.TextResponseBuilder;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;
import org.quarorio.ehcachedx.dashboard.util.HandlerUtils;
import org.quarorio.ehcachedx.monitor.util.StringUtils;
import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * <p/>
 * HTTP handler class which routes the request to the given REST entry point. It uses the remaining of the path and the
 * query parameters as setting up the response and calling the corresponding method. Handlers specific to each REST
 * entry point are constructed deriving from this class, so it acts as a base one.
 *
 */
public class RestHandler<T> extends AbstractHandler {
    public static final String FORMAT_PARAMETER_NAME = "format";

    private static final Logger LOG = Logger.getLogger(RestHandler.class.getName());
    private static final String GETTER_PREFIX = "get";

    protected final T target;

    public RestHandler(T target) {
        this.target = target;
    }

    /**
     * If the requested target is under our scope, we try to handle it by using reflection.
     */
    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        // Requests outside the REST scope are ignored so that other handlers in the list can take
        // them.
        if (!HandlerUtils.isTarget(target)) {
            return;
        }

        String pathInfo = HandlerUtils.filterPathInfo(request.getPathInfo());
        // The leading slash is dropped, so "/getCaches" calls the method getCaches.
        String methodName = pathInfo.substring(1);
        handleMethod(request, response, methodName);
    }

    /**
     * Tries to handle the given request formatting the result in the requested format, or the default one if none is
     * requested.
     */
    protected void handleMethod(HttpServletRequest request, HttpServletResponse response, String methodName)
            throws IOException, ServletException {
        ResponseBuilder responseBuilder = determineResponseBuilder(request);
        RestResponse restResponse = handleRestMethod(request, response, methodName, responseBuilder);
        // A null response means no matching annotated method; the request stays unhandled so that
        // later REST handlers can try it.
        if (restResponse != null) {
            restResponse.outputResponse();
            ((Request) request).setHandled(true);
        }
    }

    /**
     * Handles the given REST method calling it through reflection and building up the response with the given content
     * builder.
     */
    protected RestResponse handleRestMethod(HttpServletRequest request, HttpServletResponse response,
                                            String methodName, ResponseBuilder responseBuilder)
            throws ServletException {
        RestResponse restResponse = null;
        try {
            Method method = null;

            // Try with the RestResponse only call.
            try {
                // Only methods declared directly on the target class are considered; inherited
                // ones are not found. A method is invoked only if it carries @RestMethod.
                method = target.getClass().getDeclaredMethod(methodName, RestResponse.class);
                RestMethod annotation = detectAndValidateAnnotation(request, method);

                if (null == annotation) {
                    method = null;
                } else {
                    // The response is built before the call so the method writes into it; if the
                    // call throws, that partial response is discarded.
                    restResponse = buildRestResponse(response, methodName, responseBuilder);
                    method.invoke(this.target, restResponse);
                }
            } catch (NoSuchMethodException nsme) {
                restResponse = null;
            }

            // Fall back to RestRequest/RestResponse call.
            if (null == method) {
                try {
                    method = target.getClass().getDeclaredMethod(methodName, RestRequest.class, RestResponse.class);
                    RestMethod annotation = detectAndValidateAnnotation(request, method);

                    if (null == annotation) {
                        method = null;
                    } else {
                        restResponse = buildRestResponse(response, methodName, responseBuilder);
                        method.invoke(this.target, new RestRequest(request), restResponse);
                    }
                } catch (NoSuchMethodException nsme) {
                    restResponse = null;
                }
            }
        } catch (RequiredParameterException rpe) {
            // Every failure is written to the client as a plain-text stack trace with status 500,
            // then rethrown as ServletException.
            outputException(response, rpe);
            throw new ServletException(rpe);
        } catch (InvocationTargetException ite) {
            outputException(response, ite.getTargetException());
            throw new ServletException(ite.getTargetException());
        } catch (IllegalAccessException iae) {
            outputException(response, iae);
            throw new ServletException(iae);
        }
        return restResponse;
    }

    private RestMethod detectAndValidateAnnotation(HttpServletRequest request, Method method)
            throws RequiredParameterException {
        RestMethod annotation = method.getAnnotation(RestMethod.class);
        if (annotation != null) {
            // Validate the annotation has the required nodes.
            if (annotation.required() != null) {
                for (String required : annotation.required()) {
                    // Any required parameter that is missing rejects the call before the method is
                    // invoked.
                    if (required != null && null == request.getParameter(required)) {
                        throw new RequiredParameterException(method.getName(), required);
                    }
                }
            }
        }
        return annotation;
    }

    /**
     * Retrieves the method names supported by this handler (i.e. the ones in its target class).
     */
    public SortedMap<String, RestMethodInfo> getMethods() {
        return getClassMethodNames(this.target.getClass());
    }

    /**
     * Retrieves the method information of the given class.
     */
    public static SortedMap<String, RestMethodInfo> getClassMethodNames(Class klass) {
        SortedMap<String, RestMethodInfo> result = new TreeMap<String, RestMethodInfo>();
        Method[] methods = klass.getDeclaredMethods();
        for (Method method : methods) {
            Class[] parameterTypes = method.getParameterTypes();
            RestMethod annotation = method.getAnnotation(RestMethod.class);
            if (annotation != null && void.class == method.getReturnType()) {
                if ((2 == parameterTypes.length && RestRequest.class == parameterTypes[0] && RestResponse.class == parameterTypes[1])
                        || (1 == parameterTypes.length && RestResponse.class == parameterTypes[0])) {
                    result.put(method.getName(), new RestMethodInfo(annotation.required(), annotation.optional()));
                }
            }
        }
        return result;
    }

    /**
     * Builds up a typed-response, relying on the subclasses to set up the contents in the response.
     */
    protected RestResponse buildRestResponse(HttpServletResponse response, String methodName,
                                             ResponseBuilder responseBuilder) {
        RestResponse restResponse = new RestResponse(response, responseBuilder);
        setDefaultRootResponseName(methodName, restResponse);
        return restResponse;
    }

    private void setDefaultRootResponseName(String methodName, RestResponse restResponse) {
        restResponse.name(getDefaultRootResponseName(methodName));
    }

    protected String getDefaultRootResponseName(String methodName) {
        // The getter prefix is removed and the rest is uncapitalised, so "getCacheNames" gives the
        // root name "cacheNames".
        if (methodName.startsWith(GETTER_PREFIX)) {
            return StringUtils.uncapitalize(methodName.substring(GETTER_PREFIX.length()));
        }
        return methodName;
    }

    protected void outputError(HttpServletResponse response, String message) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/plain");
        try {
            PrintWriter out = response.getWriter();
            out.print(message);
            out.close();
        } catch (IOException e) {
            // Fall back to logging the message.
            LOG.severe(message);
        }
    }

    protected void outputException(HttpServletResponse response, Throwable e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/plain");
        try {
            PrintWriter out = response.getWriter();
            e.printStackTrace(out);
            out.close();
        } catch (IOException e1) {
            // whatever...let's just print the exception stack trace while we're at it
            LOG.severe(ExceptionUtils.getExceptionStackTrace(e));
        }
    }

    private ResponseBuilder determineResponseBuilder(HttpServletRequest request) {
        ResponseBuilder responseBuilder = null;

        String formatParameter = request.getParameter(FORMAT_PARAMETER_NAME);
        if (formatParameter != null) {
            // valueOf throws IllegalArgumentException for an unknown format rather than returning
            // null. The value is matched case-insensitively, so "xml" becomes XML.
            ResponseType responseType = ResponseType.valueOf(formatParameter.toUpperCase());
            if (null == responseType) {
                throw new IllegalArgumentException("Format '" + formatParameter + "' isn't supported");
            }
            responseBuilder = responseType.getResponseBuilder();
        }

        // If no format is given, the response is plain text.
        if (null == responseBuilder) {
            responseBuilder = new TextResponseBuilder();
        }

        return responseBuilder;
    }

}
