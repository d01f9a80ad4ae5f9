package org.quarorio.ehcachedx.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.quarorio.ehcachedx.license.util.Base64;
import org.quarorio.ehcachedx.license.util.EhcacheLicenseFormat;
import org.quarorio.ehcachedx.license.util.LicenseError;
import org.quarorio.ehcachedx.license.util.LicenseException;

public class LicenseTest {

    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void temporaryLicenseAppliesWithoutDeclarationAndItsTextLoadsBack() throws Exception {
        LicenseResolver resolver = new LicenseResolver(null);
        License license = resolver.getLicense();
        assertEquals("DevOnly", license.licenseType());
        long lifetime = license.expirationDate().getTime() - System.currentTimeMillis();
        // The temporary license runs three days from its creation. The minute of slack covers the
        // time between its creation and this clock reading.
        assertTrue(lifetime > 3 * DAY - 60000 && lifetime <= 3 * DAY);
        assertFalse(license.isExpired());
        assertTrue(resolver.isMonitorSupported());

        // The resolver's text loads back to the same fields, and it carries no signature.
        License loaded = new EhcacheLicenseFormat().load(new ByteArrayInputStream(resolver.getLicenseText().getBytes(StandardCharsets.UTF_8)));
        assertEquals(license.getFields(), loaded.getFields());
        assertNull(loaded.getSignature());
    }

    @Test
    public void expiryFollowsTheDateAndAnExpiredLicenseIsRefusedTheMonitorCapability() throws Exception {
        License expired = license("Trial", new Date(System.currentTimeMillis() - DAY));
        assertTrue(expired.isExpired());
        assertFalse(license("Trial", new Date(System.currentTimeMillis() + DAY)).isExpired());
        // A license with no expiration date never expires.
        assertFalse(license("Commercial", null).isExpired());

        LicenseResolver resolver = new LicenseResolver(null);
        // This reaches the private field by its name "license", so renaming that field breaks the
        // test.
        Field field = LicenseResolver.class.getDeclaredField("license");
        field.setAccessible(true);
        field.set(resolver, expired);
        assertFalse(resolver.isMonitorSupported());
    }

    @Test
    public void aDeclarationNamingAMissingFileOrResourceFails() {
        // A missing file, a missing resource and a resource with a blank name must each throw a
        // LicenseError.
        for (String declaration : new String[] { new File("no-such-dir/no.key").getPath(), "resource:no/such.key", "resource: " }) {
            try {
                new LicenseResolver(declaration);
                fail(declaration);
            } catch (LicenseError expected) {
                // refused
            }
        }
    }

    @Test
    public void canonicalDataIsStableAndLeavesOutTheSignature() throws Exception {
        License license = LicenseFactory.createEnterpriseLicense("Trial", "7", "ACME", "Ehcache Monitor", "2030-01-31");
        byte[] unsigned = license.getCanonicalData();
        // Setting a signature after the first read must leave the canonical data unchanged,
        // because the signature is not part of it.
        license.setSignature("c2lnbmF0dXJl");
        assertArrayEquals(unsigned, license.getCanonicalData());
        assertArrayEquals(unsigned, LicenseFactory.createEnterpriseLicense("Trial", "7", "ACME", "Ehcache Monitor", "2030-01-31").getCanonicalData());
        assertFalse(new String(unsigned, StandardCharsets.UTF_8).contains("c2lnbmF0dXJl"));
    }

    @Test
    public void storeAndLoadRoundTrip() throws Exception {
        // A licensee holding " = " must survive the round trip, and a null expiration date is
        // stored and loaded back as null.
        License license = LicenseFactory.createEnterpriseLicense("Commercial", "12", "ACME = Corp", "Ehcache Monitor", null, "MONITOR");
        license.setSignature("c2lnbmF0dXJl");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EhcacheLicenseFormat().store(license, out);

        License loaded = new EhcacheLicenseFormat().load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(license.getFields(), loaded.getFields());
        assertEquals("ACME = Corp", loaded.licensee());
        assertEquals("c2lnbmF0dXJl", loaded.getSignature());
        assertNull(loaded.expirationDate());
        assertTrue(loaded.capabilities().isLicensed(Capability.MONITOR));
    }

    @Test
    public void factoryRefusesUnknownTypeProductOrCapabilityAndBadDates() {
        // The rows cover an unknown type, an unknown product, a date not written yyyy-MM-dd, and
        // month 13, which the parsing must not roll over.
        String[][] refused = {
            { "Gold", "Ehcache Monitor", "2030-01-31" },
            { "Trial", "Other Product", "2030-01-31" },
            { "Trial", "Ehcache Monitor", "31.01.2030" },
            { "Trial", "Ehcache Monitor", "2030-13-01" },
        };
        for (String[] values : refused) {
            try {
                LicenseFactory.createEnterpriseLicense(values[0], "1", "ACME", values[1], values[2]);
                fail(String.join(" ", values));
            } catch (LicenseException expected) {
                // refused
            }
        }
        try {
            // One unknown name in the capability list refuses the whole license.
            LicenseFactory.createEnterpriseLicense("Trial", "1", "ACME", "Ehcache Monitor", null, "MONITOR, TELEPORT");
            fail("unknown capability");
        } catch (LicenseException expected) {
            // refused
        }
    }

    @Test
    public void base64WithAndWithoutGzip() {
        // The text is repeated 20 times so that gzip really shrinks it. A short input can grow by
        // the gzip header.
        byte[] text = "License type = Trial\nLicensee = ACME\n".repeat(20).getBytes(StandardCharsets.UTF_8);
        String zipped = Base64.encodeBytes(text, Base64.GZIP | Base64.DONT_BREAK_LINES);
        String plain = Base64.encodeBytes(text, Base64.DONT_BREAK_LINES);
        assertTrue(zipped.length() < plain.length());
        assertFalse(zipped.contains("\n"));
        assertArrayEquals(text, Base64.decode(zipped));
        assertArrayEquals(text, Base64.decode(plain));
        // Options 0 gives plain padded Base64. The 7 bytes make 12 characters, and the 1 byte left
        // over after two groups of 3 adds two "=".
        assertEquals("TU9OSVRPUg==", Base64.encodeBytes("MONITOR".getBytes(StandardCharsets.UTF_8), 0));
    }

    private static License license(String type, Date expirationDate) {
        // The first set is the capabilities licensed, and the second set is all capabilities.
        return new EnterpriseLicense(type, "1", "ACME", "Ehcache Monitor", expirationDate,
                new Capabilities(java.util.EnumSet.of(Capability.MONITOR), java.util.EnumSet.allOf(Capability.class)));
    }
}
