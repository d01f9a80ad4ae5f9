package org.quarorio.ehcachedx.monitor.monitor;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.rest.Visibility;
import org.quarorio.ehcachedx.monitor.service.ServerService;
import org.quarorio.ehcachedx.monitor.util.RestProxy;
import org.quarorio.ehcachedx.monitor.util.StringUtils;
import org.quarorio.ehcachedx.license.util.Base64;

/**
 * A REST Service to allow synchronous registration of new Probes.
 */
public class ProbeRegistrationService {
  private static final Logger LOG = LoggerFactory.getLogger(ProbeRegistrationService.class);

  private volatile LicenseHandler licenseHandler;
  private volatile ServerService monitorService;

  /**
   * Creates a Probe Registration service to provide remote monitoring
   * services through Probes registered via REST.
   * @param handler  LicenseHandler whose license should be given to Probes.
   * @param monitorService service to receive registered Probes
   */
  public ProbeRegistrationService(LicenseHandler handler, ServerService monitorService) {
    licenseHandler = handler;
    this.monitorService = monitorService;
  }

  /**
   * Stop operations of this service.  This does not free-up or otherwise
   * release any resources outside of releasing references to other
   * application objects.
   *
   * To continue operations of this service, create a new instance of
   * ProbeRegistrationService.
   */
  public void stop() {
    licenseHandler = null;
    monitorService = null;
  }

  /**
   * Asks the probe at address and port to echo a fresh random challenge, and adds it to the
   * monitor service only if the answer matches exactly. Must not be called after stop(), which
   * clears the service and license handler references.
   */
  @RestMethod(visibility=Visibility.PRIVATE, required={"address","port"}, optional={"probename","probehandlername"})
  public void registerProbe(RestRequest request, RestResponse response) throws IOException {
    String address = request.getParameter("address");
    Integer port = StringUtils.convertToInt(request.getParameter("port"));
    String probeName = request.getParameter("probename");
    String probeHandlerName = request.getParameter("probehandlername");
    boolean registered = false;
    try {
      Random rnd = new SecureRandom();
      // A SecureRandom long as decimal text, so each registration attempt uses an unpredictable
      // value.
      String challenge =  String.valueOf(rnd.nextLong());

      String content = RestProxy.checkProbe(address, port, challenge);
      if ( challenge.equals(content)) {
        final ProbeInfo probe = new ProbeInfo(address, port, probeName, probeHandlerName);
        monitorService.addProbe(probe);
        registered = true;
        LOG.info("The probe '"+probe+"' successfully registered with this server.");
      } else {
        throw new IOException("The probe didn't answer with the challenge.");
      }
    } catch (IOException e) {
      // This also wraps the mismatch IOException thrown above, so every failure reaches the caller
      // with the address and port in the message and the original exception as the cause.
      IOException e2 = new IOException("Error while registering probe with address '"
              + address + "' and port '" + port + "'");
      e2.initCause(e);
      throw e2;
    }

    if (registered) {
      if (monitorService.isSecured()) {
        response
            .child("user", monitorService.getUserName())
            .child("password", monitorService.getHashedPassword());
      }

      if (licenseHandler.hasLicense()) {
        // The license text is sent as its UTF-8 bytes in Base64.
        response.child("license", Base64.encodeBytes(licenseHandler.getLicenseText().getBytes("UTF-8"), 10));
      }
    }
    // When credentials or a license were added, those children form the answer; only an otherwise
    // empty response gets ok().
    if (!response.hasChildren()) {
      response.ok();
    }
  }
}
