/*
 * Shared names for request parameters and response elements used by the service classes. PARAM_
 * values are read from RestRequest, and ELEMENT_ values name what is written to RestResponse; in
 * MasterService they also name what is looked up in clients' XML replies. Several parameter and
 * element names share the same text: address, cache, key, name and port.
 */
package org.quarorio.ehcachedx.dashboard.service;

public interface RestConstants {

  // parameter names
  public static final String PARAM_ADDRESS = "address";
  public static final String PARAM_CACHE = "cache";
  public static final String PARAM_CHALLENGE = "challenge";
  public static final String PARAM_COUNT = "count";
  public static final String PARAM_KEY = "key";
  public static final String PARAM_NAME = "name";
  public static final String PARAM_PORT = "port";
  
  // xml element names
  public static final String ELEMENT_ADDRESS = "address";
  public static final String ELEMENT_CACHE = "cache";
  public static final String ELEMENT_CACHE_COUNT = "cacheCount";
  public static final String ELEMENT_CLIENT = "client";
  public static final String ELEMENT_DISPLAY_NAME = "displayName";
  public static final String ELEMENT_CONFIG_VALUES = "configValues";
  public static final String ELEMENT_KEY = "key";
  public static final String ELEMENT_NAME = "name";
  public static final String ELEMENT_PORT = "port";
  public static final String ELEMENT_RESPONSE = "response";
  public static final String ELEMENT_SAMPLED_STATISTIC_VALUES = "sampledStatisticValues";
    
}
