package org.quarorio.ehcachedx.license.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.quarorio.ehcachedx.license.License;
import org.quarorio.ehcachedx.license.LicenseFactory;

/**
 * The license file: one "name = value" line per field, the signature last; blank lines and lines
 * starting with '#' are skipped.
 */
public class EhcacheLicenseFormat implements LicenseFormat {

    private static final String ENCODING = "UTF-8";

    @Override
    public License load(InputStream in) throws LicenseException, IOException {
        Map<String, String> fields = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator < 0) {
                throw new LicenseException("Line without '=': " + line);
            }
            fields.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        for (String name : new String[] { LicenseField.TYPE, LicenseField.NUMBER, LicenseField.LICENSEE, LicenseField.PRODUCT, LicenseField.CAPABILITIES }) {
            if (!fields.containsKey(name)) {
                throw new LicenseException("Missing field: " + name);
            }
        }
        License license = LicenseFactory.createEnterpriseLicense(fields.get(LicenseField.TYPE), fields.get(LicenseField.NUMBER),
                fields.get(LicenseField.LICENSEE), fields.get(LicenseField.PRODUCT), fields.get(LicenseField.EXPIRATION_DATE),
                fields.get(LicenseField.CAPABILITIES));
        license.setSignature(fields.get(LicenseField.SIGNATURE));
        return license;
    }

    @Override
    public void store(License license, OutputStream out) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, ENCODING));
        store(license, writer);
        if (writer.checkError()) {
            throw new IOException("Error while writing the license");
        }
    }

    @Override
    public void store(License license, PrintWriter out) {
        for (Map.Entry<String, String> field : license.getFields().entrySet()) {
            out.println(field.getKey() + " = " + field.getValue());
        }
        if (license.getSignature() != null) {
            out.println(LicenseField.SIGNATURE + " = " + license.getSignature());
        }
        out.flush();
    }
}
