package org.quarorio.ehcachedx.license.util;

/**
 * One field of a license: its name, the pattern of its allowed values ("A|B") if it has a fixed
 * set of them, and whether it is required.
 */
public class LicenseField {

    public static final String TYPE = "License type";
    public static final String EXPIRATION_DATE = "Expiration date";
    public static final String NUMBER = "License number";
    public static final String LICENSEE = "Licensee";
    public static final String PRODUCT = "Product";
    public static final String CAPABILITIES = "Capabilities";
    public static final String SIGNATURE = "Signature";

    private final String name;
    private final String pattern;
    private final boolean required;

    public LicenseField(String name, String pattern, boolean required) {
        this.name = name;
        this.pattern = pattern;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isRequired() {
        return required;
    }
}
