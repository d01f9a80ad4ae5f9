package org.quarorio.ehcachedx.monitor.util;

/**
 * Helpers for routing requests under the monitor path.
 */
public abstract class HandlerUtils {

    public static final String MONITOR_PATH_PREFIX = "/monitor";

    // ====================
    // = Filter operations
    // ====================

    public static boolean isTarget(String target) {
        return target.startsWith(MONITOR_PATH_PREFIX);
    }
    
    /**
     * Strips the monitor path prefix from the path info; an empty remainder becomes "/".
     */
    public static String filterPathInfo(String pathInfo) {
        // For example "/monitor/x" becomes "/x" and "/monitor" becomes "/"; null or other paths
        // come back unchanged.
        if (pathInfo != null && pathInfo.startsWith(MONITOR_PATH_PREFIX)) {
            String rewrittenPathInfo = pathInfo.substring(MONITOR_PATH_PREFIX.length());
            if (0 == rewrittenPathInfo.length()) {
                rewrittenPathInfo = "/";
            }
            return rewrittenPathInfo;
        } else {
            return pathInfo;
        }
    }

}
