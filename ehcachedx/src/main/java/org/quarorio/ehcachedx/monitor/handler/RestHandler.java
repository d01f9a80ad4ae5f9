package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.dashboard.handler.RequiredParameterException;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;
import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.monitor.rest.ResponseBuilder;
import org.quarorio.ehcachedx.monitor.rest.ResponseType;
import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestMethodInfo;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.rest.TextResponseBuilder;
import org.quarorio.ehcachedx.monitor.util.HandlerUtils;
import org.quarorio.ehcachedx.monitor.util.StringUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * Routes a request under /monitor to the @RestMethod of the target whose name is the rest of the
 * path. With a method name prefix, only names that carry it are routed, without it:
 * "/monitor/probeGetCacheNames" calls getCacheNames.
 */
public class RestHandler<T> extends AbstractHandler {
    public static final String FORMAT_PARAMETER_NAME = "format";

    private static final Logger LOG = Logger.getLogger(RestHandler.class.getName());
    private static final String GETTER_PREFIX = "get";

    protected final T target;

    private final String methodPrefix;

    public RestHandler(final T target) {
        this(target, null);
    }

    public RestHandler(final T target, final String methodPrefix) {
        this.target = target;
        this.methodPrefix = methodPrefix;
    }

    @Override
    public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response, final int dispatch)
            throws IOException, ServletException {
        if (!HandlerUtils.isTarget(path)) {
            return;
        }
        final String methodName = HandlerUtils.filterPathInfo(request.getPathInfo()).substring(1);
        if (methodPrefix != null && !methodName.startsWith(methodPrefix)) {
            return;
        }
        final RestResponse restResponse = handleRestMethod(request, response, StringUtils.removeMethodNamePrefix(methodName, methodPrefix),
                determineResponseBuilder(request));
        // A null response means no matching annotated method; later handlers may take the request.
        if (restResponse != null) {
            restResponse.outputResponse();
            ((Request) request).setHandled(true);
        }
    }

    /**
     * Calls the target's @RestMethod of that name that takes a RestResponse, or else the one that
     * takes a RestRequest and a RestResponse; null when there is none.
     */
    protected RestResponse handleRestMethod(final HttpServletRequest request, final HttpServletResponse response, final String methodName,
                                            final ResponseBuilder responseBuilder) throws ServletException {
        try {
            Method method = findRestMethod(methodName, RestResponse.class);
            if (method != null) {
                validateRequiredParameters(request, method);
                final RestResponse restResponse = buildRestResponse(response, methodName, responseBuilder);
                method.invoke(target, restResponse);
                return restResponse;
            }
            method = findRestMethod(methodName, RestRequest.class, RestResponse.class);
            if (method != null) {
                validateRequiredParameters(request, method);
                final RestResponse restResponse = buildRestResponse(response, methodName, responseBuilder);
                method.invoke(target, new RestRequest(request), restResponse);
                return restResponse;
            }
            return null;
        } catch (final RequiredParameterException rpe) {
            outputException(response, rpe);
            throw new ServletException(rpe);
        } catch (final InvocationTargetException ite) {
            outputException(response, ite.getTargetException());
            throw new ServletException(ite.getTargetException());
        } catch (final IllegalAccessException iae) {
            outputException(response, iae);
            throw new ServletException(iae);
        }
    }

    private Method findRestMethod(final String methodName, final Class<?>... parameterTypes) {
        try {
            final Method method = target.getClass().getDeclaredMethod(methodName, parameterTypes);
            return method.getAnnotation(RestMethod.class) == null ? null : method;
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    private void validateRequiredParameters(final HttpServletRequest request, final Method method) throws RequiredParameterException {
        for (final String required : method.getAnnotation(RestMethod.class).required()) {
            if (required != null && null == request.getParameter(required)) {
                throw new RequiredParameterException(method.getName(), required);
            }
        }
    }

    /**
     * The methods of the target, under their prefixed names.
     */
    public SortedMap<String, RestMethodInfo> getMethods() {
        return getClassMethodNames(target.getClass(), methodPrefix);
    }

    /**
     * The @RestMethods of the class that take a RestResponse, or a RestRequest and a RestResponse,
     * each under its name with the prefix added.
     */
    public static SortedMap<String, RestMethodInfo> getClassMethodNames(final Class<?> klass, final String prefix) {
        final SortedMap<String, RestMethodInfo> result = new TreeMap<String, RestMethodInfo>();
        for (final Method method : klass.getDeclaredMethods()) {
            final Class<?>[] types = method.getParameterTypes();
            final RestMethod annotation = method.getAnnotation(RestMethod.class);
            if (annotation != null && void.class == method.getReturnType()
                    && ((2 == types.length && RestRequest.class == types[0] && RestResponse.class == types[1])
                        || (1 == types.length && RestResponse.class == types[0]))) {
                result.put(StringUtils.addMethodNamePrefix(method.getName(), prefix),
                        new RestMethodInfo(annotation.required(), annotation.optional(), annotation.visibility()));
            }
        }
        return result;
    }

    protected RestResponse buildRestResponse(final HttpServletResponse response, final String methodName, final ResponseBuilder responseBuilder) {
        final RestResponse restResponse = new RestResponse(response, responseBuilder);
        // "getCacheNames" gives the root name "cacheNames".
        restResponse.name(methodName.startsWith(GETTER_PREFIX) ? StringUtils.uncapitalize(methodName.substring(GETTER_PREFIX.length())) : methodName);
        return restResponse;
    }

    protected void outputError(final HttpServletResponse response, final String message) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/plain");
        try {
            final PrintWriter out = response.getWriter();
            out.print(message);
            out.close();
        } catch (final IOException e) {
            LOG.severe(message);
        }
    }

    protected void outputException(final HttpServletResponse response, final Throwable e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/plain");
        try {
            final PrintWriter out = response.getWriter();
            e.printStackTrace(out);
            out.close();
        } catch (final IOException e1) {
            LOG.severe(ExceptionUtils.getExceptionStackTrace(e));
        }
    }

    /**
     * The format parameter names a ResponseType, in any case; without it the response is text.
     */
    private ResponseBuilder determineResponseBuilder(final HttpServletRequest request) {
        final String format = request.getParameter(FORMAT_PARAMETER_NAME);
        if (format == null) {
            return new TextResponseBuilder();
        }
        return ResponseType.valueOf(format.toUpperCase()).getResponseBuilder();
    }
}
