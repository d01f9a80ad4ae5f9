/*
 * Registers a remote probe with this server only after the probe proves reachable by echoing a
 * random challenge. It then answers the probe with credentials when the server is secured and with
 * the license when one is held. Registration goes through serverService.addProbe.
 * ProbeService.checkProbe is the matching handler that echoes the challenge parameter.
 */
package org.quarorio.ehcachedx.monitor.service;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.license.util.Base64;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.rest.Visibility;
import org.quarorio.ehcachedx.monitor.monitor.ProbeInfo;
import org.quarorio.ehcachedx.monitor.util.RestProxy;
import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class ProbeRegistrationService {
	private final static Logger LOG = Logger.getLogger(ProbeRegistrationService.class.getName());
	private final LicenseHandler licenseHandler;
	private final ServerService serverService;

	public ProbeRegistrationService(LicenseHandler licenseHandler, ServerService serverService) {
		this.licenseHandler = licenseHandler;
		this.serverService = serverService;
	}

	@RestMethod(visibility = Visibility.PRIVATE, required = { "address", "port" }, optional = "probename")
	public void registerProbe(RestRequest request, RestResponse response) throws IOException {
		String address = request.getParameter("address");
		Integer port = StringUtils.convertToInt(request.getParameter("port"));
		String name = request.getParameter("probename");

		// make sure we can actually connect to this probe.
		try {
			// A new random long per call means the answer must come from this exchange; for
			// example, a challenge of "42" must come back as exactly "42".
			Random rnd = new Random();
			String challenge = String.valueOf(rnd.nextLong());
			String content = RestProxy.checkProbe(address, port, challenge);
			if (challenge.equals(content)) {
				// at this point we're definitely ok.
				ProbeInfo probe = new ProbeInfo(address, port, name, null);
				serverService.addProbe(probe);
				LOG.info("The probe '" + probe + "' successfully registered with this server.");
			} else {
				// nothing is registered, and nothing below is sent to an unverified requester.
				throw new IOException("The probe didn't answer with the challenge.");
			}
		} catch (IOException e) {
			// Both a failed connection and a wrong answer end here, so the caller always sees an
			// IOException naming the address and port, with the original cause attached.
			IOException e2 = new IOException("Error while registering probe with address '" + address + "' and port '" + port + "'");
			e2.initCause(e);
			throw e2;
		}
		// if the server is secured we also send username and hashed password.
		if (serverService.isSecured()) {
			// The user name and hashed password go out only after the probe has answered the
			// challenge, because any failure above throws before this point.
			response.child(RestConstants.ELEMENT_USER, serverService.getUserName()).child(RestConstants.ELEMENT_PWHASH, serverService.getHashedPassword());
		}
		// and if license is available we send it over.
		if (licenseHandler.hasLicense()) {
			response.child(RestConstants.ELEMENT_LICENSE, Base64.encodeBytes(licenseHandler.getLicenseText().getBytes("UTF-8"), 10));
		}
		// ok() is sent only when neither credentials nor a license were added, so an unsecured,
		// unlicensed server still gives an explicit success reply.
		if (!response.hasChildren()) {
			response.ok();
		}
	}
}
