/*
 * Exposes two REST calls over a service and its license handler: a private query that reports
 * whether a license is held, and a shutdown call that only a local caller can trigger. Shutdown
 * answers at once and stops the service later, on a thread of its own.
 */
package org.quarorio.ehcachedx.monitor.service;

import java.io.IOException;
import java.net.InetAddress;

import org.quarorio.ehcachedx.monitor.DxException;
import org.quarorio.ehcachedx.monitor.common.Service;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.monitor.rest.Visibility;

public class LifeCycleService {
	private final Service service;
	private final LicenseHandler licenseHandler;

	public LifeCycleService(Service service, LicenseHandler licenseHandler) {
		this.service = service;
		this.licenseHandler = licenseHandler;
	}

	/**
	 * Nothing to release: the service and the license handler belong to their owner.
	 */
	public void stop() {
	}

	@RestMethod(visibility = Visibility.PRIVATE)
	public void isLicensed(RestResponse response) {
		response.value(licenseHandler.isLicensed());
	}

	@RestMethod
	public void shutdown(RestRequest request, RestResponse response) throws IOException {
		// only allow connections if user explicitly called, don't allow from the internet.
		if (!(request.getRemoteAddr().equals("127.0.0.1") || request.getRemoteAddr().equals(InetAddress.getLocalHost().getHostAddress()))) {
			response.value(false);
		} else {
			// The 500 ms sleep means the stop normally runs after this method has already returned
			// true. An interrupt only cuts the wait short, and a failing stop is reported on
			// standard error.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// ignore this.
							e.printStackTrace();
						}
						service.stop();
					} catch (DxException e) {
						System.err.println("Couldn't shut service down!");
						e.printStackTrace(System.err);
					}
				}
			});
			response.value(true);
			t.start();
		}
	}

}
