/*
 * A checked exception that carries only a message, with no cause.
 */
package org.quarorio.ehcachedx.dashboard.service.master;

public class ProxiedRestMethodException extends Exception {
  public ProxiedRestMethodException(final String message) {
    super(message);
  }
}
