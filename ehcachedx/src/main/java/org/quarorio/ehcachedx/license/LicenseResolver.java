/*
 * Turns a license declaration string into a signature-checked License, or builds a short-lived
 * development license when no declaration is given. All the work happens in the constructor.
 * resolveLicense picks a stream source by prefix, parses the stream with EhcacheLicenseFormat,
 * verifies the signature and logs the result. After construction completes normally, the license
 * field is set. isCapabilitySupported checks expiry and capability rules against that license on
 * every call, and getLicenseText serializes it back to text.
 */
package org.quarorio.ehcachedx.license;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.license.util.Base64;
import org.quarorio.ehcachedx.license.util.EhcacheLicenseFormat;
import org.quarorio.ehcachedx.license.util.LicenseDescriptor;
import org.quarorio.ehcachedx.license.util.LicenseError;
import org.quarorio.ehcachedx.license.util.LicenseException;
import org.quarorio.ehcachedx.license.util.Signer;
import org.quarorio.ehcachedx.license.util.TerracottaSigner;
import org.apache.commons.io.IOUtils;

/**
 * Resolves the license, which is made available through the {@link #getLicense()} method.
 * <p>
 * The license is looked up based on encoding prefixes.</p>
 * <ul>
 * <li>{@code base64:} - Encoded value</li>
 * <li>{@code resource:} - Loaded from classpath resource</li>
 * <li><em>no prefix</em> - Loaded from file path</li>
 * </ul>
 * <p>
 * If no license declaration is given, a temporary license will be generated which expires in 3 days.</p>
 */
public class LicenseResolver {

    private static final Logger LOG = Logger.getLogger(LicenseResolver.class.getName());

    /**
     * Falls back to "\n" when the line.separator system property is absent, so the log banner
     * always has line breaks.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is added to the current time when the
     * temporary license is generated.
     */
    private static final long DEFAULT_TEMP_LICENSE_LIFETIME = 3L * 24L * 60L * 60L * 1000L; // 3 days

    public static final String RESOURCE_PREFIX = "resource:";

    public static final String BASE64_PREFIX = "base64:";

    /**
     * A null value selects the temporary license; otherwise the prefix decides whether this is a
     * classpath resource, inline Base64 text, or a file path.
     */
    private final String licenseDeclaration;

    /**
     * Assigned only inside resolveLicense during construction and read by every public method
     * afterwards.
     */
    private License license;

    /**
     * Constructor.
     *
     * @param key license token or file path
     */
    public LicenseResolver(String key) {
        // The declaration must be stored before resolveLicense runs, because that method reads it;
        // any lookup or parse failure escapes the constructor as a LicenseError.
        this.licenseDeclaration = key;
        resolveLicense();
    }

    /**
     * Getter for the {@link License} resolved by this resolver.
     *
     * @return the resolved license
     */
    public License getLicense() {
        return license;
    }

    /**
     * Writes the held license through the same format used for loading, so the text returned here
     * has the layout that load parses; it works for temporary licenses as well as loaded ones.
     */
    public String getLicenseText() {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        EhcacheLicenseFormat licenseFormat = new EhcacheLicenseFormat();
        licenseFormat.store(license, writer);
        return out.toString();
    }

    private void resolveLicense() {
        // Only null takes this branch; an empty string falls through to the file-path case and
        // fails there as a missing file.
        if (licenseDeclaration == null) {
            LOG.warning("No Ehcache Monitor product key found. This monitoring probe software is not licensed for production usage, and is only licensed for development usage. See LICENSE.txt for details. A temporary key will be generated for development usage. When the temporary key expires, the Ehcache monitoring probe capability will be suspended but your ability to continue to use Ehcache will not be affected. Please contact sales@vendor.example to request a license.");
            license = generateTemporaryLicense();
        } else {
            InputStream licenseStream = null;
            // The resource prefix is tested first, then base64; anything else, e.g. "base64"
            // without the colon, is treated as a plain file path.
            if (licenseDeclaration.startsWith (RESOURCE_PREFIX)) {
                String resourceFile = licenseDeclaration.substring(RESOURCE_PREFIX.length());
                licenseStream = getLicenseStreamFromResource(resourceFile);
            } else if (licenseDeclaration.startsWith(BASE64_PREFIX)) {
                licenseStream = getLicenseStreamFromBase64(licenseDeclaration.substring(BASE64_PREFIX.length()));
            } else {
                licenseStream = getLicenseStreamFromPath(licenseDeclaration);
            }
            // Each helper either returns a stream or throws LicenseError, so this only fires if
            // that contract is broken.
            if (licenseStream == null) {
                throw new AssertionError("licenseStream is null");
            }
            try {
                EhcacheLicenseFormat format = new EhcacheLicenseFormat();
                license = format.load(licenseStream);

                Signer signer = new TerracottaSigner();
                // The signature is checked over the license's canonical data rather than the raw
                // stream bytes.
                if (!signer.verify(license.getCanonicalData(), license.getSignature())) {
                    String error = "Product key signature verification failed due to modification of the original text.  Please contact sales@vendor.example for a valid key.";
                    LOG.log(Level.SEVERE, error);
                    // Ends the whole JVM with exit status 3 instead of throwing, so callers cannot
                    // catch a bad signature.
                    System.exit(3);
                  }

            } catch (LicenseException e) {
                // Checked parse and read failures are both wrapped in LicenseError so the
                // constructor declares no checked exceptions.
                throw new LicenseError("Error while parsing product key", e);
            } catch (IOException e) {
                throw new LicenseError("Error while reading product key", e);
            } finally {
                // Runs on success and on every failure path, closing whichever of the three stream
                // kinds was opened.
                IOUtils.closeQuietly(licenseStream);
            }
        }
        // Reached for both temporary and loaded licenses; the exit and error paths above skip it.
        logLicense();
    }

    private void logLicense() {
        // The license's own toString supplies the body between the two banner lines.
        String licenseInfo = LINE_SEPARATOR + "--------- Ehcache Monitor product key ---------" + LINE_SEPARATOR + (license + "-----------------------------------------------");
        LOG.info(licenseInfo);
    }

    /**
     * Tests whether it is legal to turn monitoring on given the license.
     *
     * @return true if the license allows monitoring
     */
    public boolean isMonitorSupported() {
        return isCapabilitySupported(Capability.MONITOR);
    }

    /**
     * Tests whether it is legal for the given feature to be turned on given the license.
     *
     * @param capability feature to be tested
     * @return true if the capability is allowed by the given license
     */
    public boolean isCapabilitySupported(Capability capability) {
        // Expiry is tested before any capability lookup, so an expired license reports false for
        // every capability. A severe message is logged on each call.
        if (license.isExpired()) {
            // "DevOnly" is the type that generateTemporaryLicense assigns, so expired temporary
            // keys get the "until restarted" wording.
            if ("DevOnly".equals(license.licenseType())) {
                LOG.severe("Your Ehcache Monitor product key has expired. The Ehcache monitoring probe capability will be suspended until restarted. Ehcache will not be affected. For a license for use in production please contact sales@vendor.example.");
            } else {
                LOG.severe("Your Ehcache Monitor product key has expired. The Ehcache monitoring probe capability will be suspended. Ehcache will not be affected. For a license for use in production please contact sales@vendor.example.");
            }
            return false;
        }
        Capabilities capabilities = license.capabilities();
        // Two separate refusals: the capability may be unknown to the product at all, or known but
        // not granted by this license.
        if (!capabilities.isSupported(capability)) {
            LOG.severe("Ehcache Monitor does not support feature '" + capability + "'" + ". Please contact sales@vendor.example for details.");
            return false;
        }
        if (!capabilities.isLicensed(capability)) {
            LOG.severe("Your Ehcache Monitor product key doesn't allow feature '" + capability + "'. Please contact sales@vendor.example for details.");
            return false;
        }
        return true;
    }

    private static License generateTemporaryLicense() {
        Date expirationDate = new Date(System.currentTimeMillis() + DEFAULT_TEMP_LICENSE_LIFETIME);
        LicenseDescriptor ld = new LicenseDescriptor();
        // The temporary license is granted the descriptor's licensed capabilities for the monitor
        // product together with its enterprise capabilities.
        Capabilities tempLicenseCapabilities = new Capabilities(ld.getLicensedCapabilities("Ehcache Monitor"), ld.getEnterpriseCapabilities());
        EnterpriseLicense tempLicense = new EnterpriseLicense("DevOnly", "0", "DevOnly User", "Ehcache Monitor", expirationDate, tempLicenseCapabilities);
        return tempLicense;
    }

    private static InputStream getLicenseStreamFromResource(String resource) {
        if (resource == null || resource.trim().length() == 0) {
            throw new LicenseError("Resource path to product key empty or null");
        }
        // A leading slash makes the lookup absolute. For example, "lic/key.txt" becomes
        // "/lic/key.txt" and is found from the classpath root rather than relative to this class's
        // package.
        String resourceFromRoot = resource.startsWith("/") ? resource : "/" + resource;
        InputStream in = LicenseResolver.class.getResourceAsStream(resourceFromRoot);
        if (in == null) {
            throw new LicenseError("No product key found at resource path: " + resource);
        }
        LOG.info("Product key found in resource: " + resource);
        return in;
    }

    private static InputStream getLicenseStreamFromBase64(String content) {
        return new ByteArrayInputStream(Base64.decode(content));
    }

    private static InputStream getLicenseStreamFromPath(String path) {
        if (path == null) {
            throw new LicenseError("Path to product key is null");
        }
        try {
            // FileInputStream also throws FileNotFoundException when the path is a directory or
            // cannot be opened for reading, so those cases get the same error.
            InputStream in = new FileInputStream(path);
            LOG.info("Product key found at: " + path);
            return in;
        } catch (FileNotFoundException e) {
            throw new LicenseError("Can't find product key at path: " + path, e);
        }
    }
}
