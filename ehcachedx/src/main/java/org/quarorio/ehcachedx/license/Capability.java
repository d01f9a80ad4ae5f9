package org.quarorio.ehcachedx.license;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * A feature of the product that a license can allow.
 */
public enum Capability {
    MONITOR;

    /**
     * Only convertToString uses ", ". parse splits on "," and trims, so "MONITOR,MONITOR" and
     * "MONITOR , MONITOR" read back the same.
     */
    private static final String SEPARATOR = ", ";

    /**
     * Joins the names with ", ", e.g. "MONITOR"; {@link #parse(String)} reads it back.
     */
    public static String convertToString(Collection<Capability> capabilities) {
        // The separator goes before every name but the first, so an empty collection gives "".
        StringBuilder result = new StringBuilder();
        for (Capability capability : capabilities) {
            if (result.length() > 0) {
                result.append(SEPARATOR);
            }
            result.append(capability.name());
        }
        return result.toString();
    }

    /**
     * An unknown name throws IllegalArgumentException; a blank text gives no capabilities.
     */
    public static Set<Capability> parse(String capabilities) {
        // An EnumSet collapses repeated names. A null text throws NullPointerException from split.
        Set<Capability> result = EnumSet.noneOf(Capability.class);
        for (String name : capabilities.split(",")) {
            if (name.trim().length() > 0) {
                result.add(valueOf(name.trim()));
            }
        }
        return result;
    }
}
