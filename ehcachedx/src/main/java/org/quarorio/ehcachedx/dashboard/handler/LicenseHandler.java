/*
 * Checks the license on every request passing through it. When the license resolver says
 * monitoring is not supported, it answers 402 and marks the request handled. Otherwise it leaves
 * the request untouched so the next handlers process it. The resolver is only created by init(),
 * which must run before handle or hasExpirationDate.
 */
package org.quarorio.ehcachedx.dashboard.handler;

import java.io.IOException;

import org.quarorio.ehcachedx.javax.servlet.ServletException;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.license.LicenseResolver;
import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

/**
 * <p/>
 * Handler class that verifies that we have a valid license, and allows admitting the request if that's the case.
 *
 */
public class LicenseHandler extends AbstractHandler {

    /**
     * License file path passed unchanged to the resolver when init() runs.
     */
    private final String dashboardLicenseFile;
    /**
     * Null until init() runs.
     */
    private LicenseResolver resolver;

    public LicenseHandler(String dashboardLicenseFile) {
        this.dashboardLicenseFile = dashboardLicenseFile;
    }

    public void init() {
        this.resolver = new LicenseResolver(this.dashboardLicenseFile);
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        // Allowed requests are neither answered nor marked handled, so they continue down the
        // handler list.
        if (!isRequestAllowed()) {
            response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED); // 402
            ((Request) request).setHandled(true);
        }
    }

    /**
     * Decides whether DashboardServer puts this handler into its chain at all.
     */
    public boolean hasExpirationDate() {
        return this.resolver.getLicense().expirationDate() != null;
    }

    private boolean isRequestAllowed() {
        return this.resolver.isMonitorSupported();
    }
}
