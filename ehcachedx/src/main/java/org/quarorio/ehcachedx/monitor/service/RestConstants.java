/*
 * Shared string names for REST request parameters (PARAM_ prefix) and response elements (ELEMENT_
 * prefix), so each name is spelled in one place.
 */
package org.quarorio.ehcachedx.monitor.service;

public interface RestConstants {
	/**
	 * Parameter names are read from the request. Several share their text with an element name,
	 * for example address, port, key and user.
	 */
	public final static String PARAM_ADDRESS = "address";
	public final static String PARAM_CACHE = "cache";
	public final static String PARAM_CHALLENGE = "challenge";
	public final static String PARAM_COUNT = "count";
	public final static String PARAM_KEY = "key";
	public final static String PARAM_NAME = "name";
	public final static String PARAM_PORT = "port";
	public final static String PARAM_QUERY = "query";
	public final static String PARAM_USER = "user";
	public final static String PARAM_PASSWORD = "password";

	public final static String ELEMENT_ADDRESS = "address";
	public final static String ELEMENT_CACHE = "cache";
	public final static String ELEMENT_CACHE_COUNT = "cacheCount";
	public final static String ELEMENT_CACHE_MANAGER_COUNT = "cacheManagerCount";
	public final static String ELEMENT_CACHE_MANAGER_NAME = "cacheManagerName";
	public final static String ELEMENT_DISPLAY_NAME = "displayName";
	public final static String ELEMENT_CONFIG_VALUES = "configValues";
	public final static String ELEMENT_KEY = "key";
	public final static String ELEMENT_LICENSE = "license";
	public final static String ELEMENT_NAME = "name";
	public final static String ELEMENT_PORT = "port";
	public final static String ELEMENT_PROBE = "probe";
	public final static String ELEMENT_PROBE_NAME = "probeName";
	/**
	 * The element for the hashed password is named password, the same text as PARAM_PASSWORD, so a
	 * reader finds the hash under that name.
	 */
	public final static String ELEMENT_PWHASH = "password";
	public final static String ELEMENT_REPLICATION_MODE = "replicationMode";
	public final static String ELEMENT_RESPONSE = "response";
	public final static String ELEMENT_SAMPLED_STATISTIC_VALUES = "sampledStatisticValues";
	public final static String ELEMENT_USER = "user";
}
