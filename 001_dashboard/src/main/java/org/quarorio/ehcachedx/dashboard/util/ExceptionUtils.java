package org.quarorio.ehcachedx.dashboard.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtils {
  /**
   * Renders the full stack trace, including causes, into a string; a null exception throws
   * NullPointerException.
   */
  public static String getExceptionStackTrace(final Throwable exception) {
    String stackTrace = null;
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    exception.printStackTrace(printWriter);
    stackTrace = stringWriter.getBuffer().toString();
    printWriter.close();
    return stackTrace;
  }
}
