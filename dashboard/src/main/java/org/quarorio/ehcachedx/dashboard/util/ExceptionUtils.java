/*
 * Renders a throwable's full stack trace, exactly as printStackTrace prints it and including any
 * cause chain, into a String.
 */
package org.quarorio.ehcachedx.dashboard.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtils {
  public static String getExceptionStackTrace(final Throwable exception) {
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    exception.printStackTrace(printWriter);
    final String stackTrace = stringWriter.getBuffer().toString();
    printWriter.close();
    return stackTrace;
  }
}
