package org.quarorio.ehcachedx.monitor.monitor;

public class ProxiedRestMethodException extends Exception {

  public ProxiedRestMethodException(String message) {
    super(message);
  }

  public ProxiedRestMethodException(String message, Throwable cause) {
    super(message, cause);
  }
}
