package org.quarorio.ehcachedx.license;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quarorio.ehcachedx.license.util.LicenseField;

/**
 * A product license: its fields, the capabilities it allows and the signature over its canonical
 * data.
 */
public abstract class License {

    /**
     * Used both to write and to parse the date. SimpleDateFormat uses the default time zone, so a
     * date stands for local midnight at the start of that day.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String type;
    private final String number;
    private final String licensee;
    private final String product;
    private final Date expirationDate;
    private final Capabilities capabilities;
    /**
     * Not final and not among the fields, so setting it after construction leaves the canonical
     * data unchanged.
     */
    private String signature;

    protected License(String type, String number, String licensee, String product, Date expirationDate, Capabilities capabilities) {
        this.type = type;
        this.number = number;
        this.licensee = licensee;
        this.product = product;
        this.expirationDate = expirationDate;
        this.capabilities = capabilities;
    }

    public String licenseType() {
        return type;
    }

    public String licenseNumber() {
        return number;
    }

    public String licensee() {
        return licensee;
    }

    public String product() {
        return product;
    }

    public Date expirationDate() {
        return expirationDate;
    }

    public Capabilities capabilities() {
        return capabilities;
    }

    /**
     * A license without an expiration date never expires; one with a date is expired once that day
     * has begun.
     */
    public boolean isExpired() {
        return expirationDate != null && new Date().after(expirationDate);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The fields in license file order, the expiration date only when there is one; the signature
     * is not among them.
     */
    public Map<String, String> getFields() {
        // LinkedHashMap keeps insertion order, which fixes the line order of the canonical data.
        // Reordering these puts changes the signed bytes.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put(LicenseField.TYPE, type);
        fields.put(LicenseField.NUMBER, number);
        fields.put(LicenseField.LICENSEE, licensee);
        fields.put(LicenseField.PRODUCT, product);
        if (expirationDate != null) {
            // A new SimpleDateFormat per call, because the class is not thread safe.
            fields.put(LicenseField.EXPIRATION_DATE, new SimpleDateFormat(DATE_FORMAT).format(expirationDate));
        }
        fields.put(LicenseField.CAPABILITIES, Capability.convertToString(capabilities.getLicensedCapabilities()));
        return fields;
    }

    /**
     * The signed bytes: every field as "name=value" on its own line, in a fixed order.
     */
    public byte[] getCanonicalData() {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> field : getFields().entrySet()) {
            // Lines always end in '\n' whatever the platform, so the signed bytes are the same on
            // every system.
            data.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        try {
            // Every JVM supports UTF-8, so the AssertionError below is not expected to be reached.
            return data.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> field : getFields().entrySet()) {
            // The platform separator is used here only for display; getCanonicalData does not
            // depend on it.
            result.append(field.getKey()).append(": ").append(field.getValue()).append(System.getProperty("line.separator", "\n"));
        }
        return result.toString();
    }
}
