/*
 * Holds a REST method's required and optional parameter names, its visibility and an optional
 * description, as read by the handlers' method lists.
 */
package org.quarorio.ehcachedx.monitor.rest;

/**
 * Describes a REST method. Useful when discovering the list of available REST
 * methods.
 */
public class RestMethodInfo {

    /**
     * Arrays are stored as given, without copying, and may be null; the method list checks them
     * for null.
     */
    private final String[] required;
    private final String[] optional;
    private final Visibility visibility;
    private final String description;

    public RestMethodInfo(final String[] required, final String[] optional, final Visibility visibility) {
        // The description is left null.
        this(required, optional, visibility, null);
    }

    public RestMethodInfo(final String[] required, final String[] optional, final Visibility visibility, final String description) {
        this.required = required;
        this.optional = optional;
        this.visibility = visibility;
        this.description = description;
    }

    public String[] getRequired() {
        return required;
    }

    public String[] getOptional() {
        return optional;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public String getDescription() {
        return description;
    }

}
