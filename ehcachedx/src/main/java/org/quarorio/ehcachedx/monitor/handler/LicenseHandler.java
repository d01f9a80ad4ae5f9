package org.quarorio.ehcachedx.monitor.handler;

import java.io.IOException;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.license.LicenseResolver;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * Holds the registered license and answers 402 to every request it sees while the license refuses
 * the monitor capability, or while no license has been registered yet.
 */
public class LicenseHandler extends AbstractHandler {

    private volatile LicenseResolver resolver;

    private volatile boolean hasLicense;

    /**
     * A null declaration registers the temporary license, which is never handed on to probes.
     */
    public void registerLicense(String licenseDeclaration) {
        this.resolver = new LicenseResolver(licenseDeclaration);
        this.hasLicense = licenseDeclaration != null;
    }

    /**
     * True only when a license was declared, not for a generated temporary one.
     */
    public boolean hasLicense() {
        return hasLicense;
    }

    public String getLicenseText() {
        return resolver.getLicenseText();
    }

    public String getLicenseType() {
        return resolver.getLicense().licenseType();
    }

    public boolean isLicensed() {
        return resolver != null && resolver.isMonitorSupported();
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        // Allowed requests are left unhandled, so the next handler in the list processes them.
        if (!isLicensed()) {
            response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            ((Request) request).setHandled(true);
        }
    }
}
