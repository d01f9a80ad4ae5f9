package org.quarorio.ehcachedx.license.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.quarorio.ehcachedx.license.Capability;

/**
 * Describes the license fields and the capabilities each product is licensed for.
 */
public class LicenseDescriptor {

    public static final String EHCACHE_MONITOR = "Ehcache Monitor";

    private static final List<LicenseField> FIELDS = Arrays.asList(
            new LicenseField(LicenseField.TYPE, "Trial|Commercial|DevOnly", true),
            new LicenseField(LicenseField.EXPIRATION_DATE, null, false),
            new LicenseField(LicenseField.NUMBER, null, true),
            new LicenseField(LicenseField.LICENSEE, null, true),
            new LicenseField(LicenseField.PRODUCT, EHCACHE_MONITOR, true));

    /**
     * An unknown name throws IllegalArgumentException.
     */
    public LicenseField createField(String name) {
        for (LicenseField field : FIELDS) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown license field: " + name);
    }

    public List<String> getProducts() {
        return Arrays.asList(createField(LicenseField.PRODUCT).getPattern().split("\\|"));
    }

    /**
     * An unknown product is licensed for nothing.
     */
    public Set<Capability> getLicensedCapabilities(String product) {
        if (EHCACHE_MONITOR.equals(product)) {
            return EnumSet.of(Capability.MONITOR);
        }
        return Collections.emptySet();
    }

    public Set<Capability> getEnterpriseCapabilities() {
        return EnumSet.allOf(Capability.class);
    }
}
