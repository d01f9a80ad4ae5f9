package org.quarorio.ehcachedx.license;

import java.util.Date;

/**
 * A license issued to one licensee for one product.
 */
public class EnterpriseLicense extends License {

    /**
     * Adds nothing to License. The signature is set afterwards through setSignature.
     */
    public EnterpriseLicense(String type, String number, String licensee, String product, Date expirationDate, Capabilities capabilities) {
        super(type, number, licensee, product, expirationDate, capabilities);
    }
}
