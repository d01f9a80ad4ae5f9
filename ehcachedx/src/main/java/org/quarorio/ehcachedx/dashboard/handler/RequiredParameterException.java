package org.quarorio.ehcachedx.dashboard.handler;

/**
 * A REST method was called without one of its required parameters.
 */
public class RequiredParameterException extends Exception {

    /**
     * For example: Required parameter 'name' is missing for method 'getCache'.
     */
    public RequiredParameterException(String methodName, String parameterName) {
        super("Required parameter '" + parameterName + "' is missing for method '" + methodName + "'");
    }
}
