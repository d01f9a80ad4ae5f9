package org.quarorio.ehcachedx.monitor.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;

/**
 * RPC proxy for the EhCacheDX monitor.
 */
public abstract class RestProxy {

    private static final Logger LOG = LoggerFactory.getLogger(RestProxy.class);

    // =============================
    // = Application Specific Calls
    // =============================

    public static String registerProbe(String address, Integer port, String probeName,
            String probeHandlerName, String monitorAddress, Integer monitorPort) throws IOException {

        // build parameter arrayList
        final List<String> paramsAndValuesList = new ArrayList<String>();
        paramsAndValuesList.add("address");
        paramsAndValuesList.add(String.valueOf(address));
        paramsAndValuesList.add("port");
        paramsAndValuesList.add(String.valueOf(port));
        if (null != probeName) {
            paramsAndValuesList.add("probename");
            paramsAndValuesList.add(probeName);
        }
        if (null != probeHandlerName) {
            paramsAndValuesList.add("probehandlername");
            paramsAndValuesList.add(probeHandlerName);
        }
        final String[] paramsAndValues = new String[paramsAndValuesList.size()];
        paramsAndValuesList.toArray(paramsAndValues);

        // wait for connection to the server to become available
        int registrationDelay = HttpUtils.getConnectionTimeoutSeconds();
        String result = null;
        // Retries without limit while connecting fails, waiting the connection timeout between
        // tries; only an interrupt ends the wait with a null result.
        while (true) {
            try {
                result = HttpUtils.getHttpConnectionContent(monitorAddress, monitorPort, prefix("registerProbe"),
                        paramsAndValues);
            } catch (IOException e) {
                LOG.warn("Error connecting to the server at address '" + monitorAddress + "' and port '" + monitorPort
                        + "', retrying in " + registrationDelay + " seconds ...");
                LOG.debug(ExceptionUtils.getExceptionStackTrace(e));
                try {
                    Thread.sleep(registrationDelay * 1000);
                    continue;
                } catch (InterruptedException e1) {
                    // interrupted while waiting: give up, and keep the interrupt for the caller
                    Thread.currentThread().interrupt();
                }
            }
            // A null result also comes back when the server answered with not found.
            if (null == result) {
                LOG.error("Gave up connecting to server at address '" + monitorAddress + "' and port '" + monitorPort
                        + "'.");
            }
            return result;
        }
    }

    /**
     * Remotely call the <code>shutdown</code> method.
     */
    public static boolean shutdown(String address, int port, String userName, String password) throws IOException {
        // Credentials are sent only when both user name and password are non-empty.
        if (null != userName && userName.length() > 0 && null != password && password.length() > 0) {
            // Anything other than the body "true", case ignored, including null, reads as false.
            return Boolean.valueOf(HttpUtils.getHttpConnectionContent(address, port, prefix("shutdown"), "user",
                    userName, "password", password));
        } else {
            return Boolean.valueOf(HttpUtils.getHttpConnectionContent(address, port, prefix("shutdown")));
        }
    }

    public static String checkProbe(String address, Integer port, String challenge) throws IOException {
        return HttpUtils.getHttpConnectionContent(address, port, prefix("checkProbe"), "challenge", challenge);
    }

    // =========
    // = Helper
    // =========

    public static String prefix(String method) {
        return "/monitor/" + method;
    }

}
