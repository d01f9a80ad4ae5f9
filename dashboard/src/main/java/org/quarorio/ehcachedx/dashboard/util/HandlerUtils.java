/*
 * Recognises request targets beginning with /dashboard and strips that prefix from path info.
 */
package org.quarorio.ehcachedx.dashboard.util;

public abstract class HandlerUtils {
  public static final String DASHBOARD_PATH_PREFIX = "/dashboard";

  public static boolean isTarget(final String target) {
    return target.startsWith(DASHBOARD_PATH_PREFIX);
  }

  public static String filterPathInfo(final String pathInfo) {
    if (pathInfo == null || !pathInfo.startsWith(DASHBOARD_PATH_PREFIX)) {
      return pathInfo;
    }

    // For example, /dashboard/stats becomes /stats, and /dashboard alone becomes empty and is then
    // turned into /.
    String rewrittenPathInfo = pathInfo.substring(DASHBOARD_PATH_PREFIX.length());
    if (0 == rewrittenPathInfo.length()) {
      rewrittenPathInfo = "/";
    }

    return rewrittenPathInfo;
  }
}
