/*
 * Holds where a probe can be reached (a non-null address and a positive port) plus an optional
 * probe name and handler name. Null names mean absent, and the has-methods test for that. Equality
 * and hashing use only the address and port, so two instances that differ only in their names are
 * equal. Ordering compares toString text, which starts with the probe name when one is set.
 * getDisplayName builds a label from the name, or from address:port, and adds the handler name.
 */
package org.quarorio.ehcachedx.monitor.monitor;

public class ProbeInfo implements Comparable {
  private final String address;
  private final int    port;
  private final String probeName;
  private final String probeHandlerName;

  public ProbeInfo(String address, int port) {
    this(address, port, null, null);
  }

  public ProbeInfo(String address, int port, String probeName, String probeHandlerName) {
    if (null == address) { throw new IllegalArgumentException("address"); }
    if (port <= 0) { throw new IllegalArgumentException("port"); }
    this.address  = address;
    this.port     = port;
    this.probeName = probeName;
    this.probeHandlerName = probeHandlerName;
  }

  /**
   * Example: name "p1" and handler "h" give "p1:h", while no name, address "host", port 9510 and
   * no handler give "host:9510".
   */
  public String getDisplayName() {
    StringBuilder result = new StringBuilder();
    if (hasProbeName()) {
      result.append(probeName);
    } else {
      result.append(address);
      result.append(":");
      result.append(port);
    }
    if (hasProbeHandlerName()) {
      result.append(":");
      result.append(probeHandlerName);
    }
    return result.toString(); 
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public boolean hasProbeName() {
    return probeName != null;
  }

  public String getProbeName() {
    return probeName;
  }

  public boolean hasProbeHandlerName() {
    return probeHandlerName != null;
  }

  public String getProbeHandlerName() {
    return probeHandlerName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProbeInfo probe = (ProbeInfo) o;
    if (port != probe.port) {
      return false;
    }
    if (address == null) {
      if (probe.address != null) {
        return false;
      } else {
        return true;
      }
    }
    if (null == probe.address) {
      return false;
    } else {
      return address.equals(probe.address);
    }
  }

  @Override
  public int hashCode() {
    int result = address != null ? address.hashCode() : 0;
    result = 31 * result + port;
    return result;
  }

  @Override
  public String toString() {
    if (hasProbeName()) {
      return probeName + " (" + address + ":" + port + ")";
    } else {
      return address + ":" + port;
    }
  }

  /**
   * A non-ProbeInfo argument throws ClassCastException. Named probes sort by their "name
   * (address:port)" text, so "a (h:1)" sorts before "h:1".
   */
  public int compareTo(Object o) {
    ProbeInfo other = (ProbeInfo) o;
    return this.toString().compareTo(other.toString());
  }

}
