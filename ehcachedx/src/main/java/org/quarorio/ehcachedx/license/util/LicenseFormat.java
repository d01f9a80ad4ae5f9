package org.quarorio.ehcachedx.license.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.quarorio.ehcachedx.license.License;

/**
 * Reads and writes licenses in a text form.
 */
public interface LicenseFormat {

    License load(InputStream in) throws LicenseException, IOException;

    void store(License license, OutputStream out) throws IOException;

    void store(License license, PrintWriter out);
}
