package org.quarorio.ehcachedx.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.quarorio.ehcachedx.license.util.LicenseDescriptor;
import org.quarorio.ehcachedx.license.util.LicenseException;
import org.quarorio.ehcachedx.license.util.LicenseField;

/**
 * Builds licenses from their text fields, refusing a type or product the descriptor does not know
 * and a date that is not yyyy-MM-dd.
 */
public abstract class LicenseFactory {

    /**
     * One descriptor, shared by all calls.
     */
    private static final LicenseDescriptor DESCRIPTOR = new LicenseDescriptor();

    public static License createEnterpriseLicense(String type, String number, String licensee, String product, String expirationDate) throws LicenseException {
        // The capabilities default to the descriptor's set for the product. The product itself is
        // checked only in the overload, after this lookup has already run.
        return createEnterpriseLicense(type, number, licensee, product, expirationDate, Capability.convertToString(DESCRIPTOR.getLicensedCapabilities(product)));
    }

    public static License createEnterpriseLicense(String type, String number, String licensee, String product, String expirationDate, String capabilities) throws LicenseException {
        // Known types come from the TYPE field pattern split on "|". For example, "A|B" allows
        // exactly "A" and "B". A null type is never contained, so it is refused here.
        if (!Arrays.asList(DESCRIPTOR.createField(LicenseField.TYPE).getPattern().split("\\|")).contains(type)) {
            throw new LicenseException("Unknown license type: " + type);
        }
        if (!DESCRIPTOR.getProducts().contains(product)) {
            throw new LicenseException("Unknown product: " + product);
        }
        Set<Capability> licensed;
        try {
            licensed = Capability.parse(capabilities);
        } catch (IllegalArgumentException e) {
            throw new LicenseException("Unknown capability in: " + capabilities, e);
        }
        // The supported set is always the enterprise capabilities, whatever the product.
        return new EnterpriseLicense(type, number, licensee, product, parseDate(expirationDate), new Capabilities(licensed, DESCRIPTOR.getEnterpriseCapabilities()));
    }

    private static Date parseDate(String date) throws LicenseException {
        // A null or blank date means the license has no expiration.
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(License.DATE_FORMAT);
        // Non-lenient, so an impossible month or day is refused instead of rolling over into the
        // next one. parse(String) still ignores text after a valid date.
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            throw new LicenseException("Expiration date '" + date + "' does not have the format " + License.DATE_FORMAT, e);
        }
    }
}
