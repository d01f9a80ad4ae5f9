package org.quarorio.ehcachedx.license;

import java.util.Set;

/**
 * The capabilities a license allows, beside the ones the product supports at all.
 */
public class Capabilities {

    /**
     * Held as given, not copied, so later changes to the caller's set show through here and in
     * getLicensedCapabilities.
     */
    private final Set<Capability> licensed;

    /**
     * Checked apart from licensed, so a capability can be licensed yet unsupported.
     */
    private final Set<Capability> supported;

    public Capabilities(Set<Capability> licensed, Set<Capability> supported) {
        this.licensed = licensed;
        this.supported = supported;
    }

    public boolean isLicensed(Capability capability) {
        return licensed.contains(capability);
    }

    public boolean isSupported(Capability capability) {
        return supported.contains(capability);
    }

    public Set<Capability> getLicensedCapabilities() {
        return licensed;
    }
}
