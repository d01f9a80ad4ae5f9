/*
 * Holds the required and optional parameter names of a method; the arrays are stored and returned
 * as given, without copying.
 */
package org.quarorio.ehcachedx.dashboard.rest;

public class RestMethodInfo {

	private final String[] required;
	private final String[] optional;

	public RestMethodInfo(String[] required, String[] optional) {
		this.required = required;
		this.optional = optional;
	}

	public String[] getRequired() {
		return required;
	}

	public String[] getOptional() {
		return optional;
	}
}
