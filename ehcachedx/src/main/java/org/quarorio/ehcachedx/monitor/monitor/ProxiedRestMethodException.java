/*
 * An IOException subtype taking a message and an optional cause, adding no state of its own.
 */
package org.quarorio.ehcachedx.monitor.monitor;

import java.io.IOException;

public class ProxiedRestMethodException extends IOException {

  public ProxiedRestMethodException(String message) {
    super(message);
  }

  public ProxiedRestMethodException(String message, Throwable cause) {
    super(message, cause);
  }
}
