package org.quarorio.ehcachedx.license.util;

import java.io.File;

/**
 * Signs license data with a private key and verifies signatures against the vendor's public key.
 */
public interface Signer {

    String sign(byte[] data, File privateKeyFile) throws LicenseException;

    boolean verify(byte[] data, String signature);
}
