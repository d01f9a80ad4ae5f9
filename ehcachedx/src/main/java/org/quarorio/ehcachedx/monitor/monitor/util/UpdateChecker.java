package org.quarorio.ehcachedx.monitor.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.monitor.util.HttpUtils;
import org.quarorio.ehcachedx.monitor.util.StringUtils;

/**
 * Asks the update service named by the system property {@link #PROPERTY_UPDATE_CHECK_URL} for the
 * newest version of this product, sending the product name, its version and the license type, and
 * logs whether a newer version exists. The service answers with the newest version as plain text.
 * Without the property nothing is asked; a failure is only logged.
 */
public class UpdateChecker extends TimerTask {

  private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);

  public static final String PROPERTY_UPDATE_CHECK_URL = "ehcachedx.updatecheck.url";

  private final String licenseType;

  public UpdateChecker(String licenseType) {
    this.licenseType = licenseType;
  }

  @Override
  public void run() {
    String url = System.getProperty(PROPERTY_UPDATE_CHECK_URL);
    // A blank or whitespace-only property also means no request is sent.
    if (url == null || url.trim().length() == 0) {
      return;
    }
    try {
      ProductInfo productInfo = new ProductInfo();
      // A null license type is sent as the text "null".
      String newest = fetchNewestVersion(url.trim() + "?product=" + StringUtils.encodeUrl(productInfo.getName()) + "&version="
          + StringUtils.encodeUrl(productInfo.getVersion()) + "&license=" + StringUtils.encodeUrl(String.valueOf(licenseType)));
      if (compareVersions(newest, productInfo.getVersion()) > 0) {
        LOG.info("A newer version of " + productInfo.getName() + " is available: " + newest + " (this is " + productInfo.getVersion() + ")");
      } else {
        LOG.info(productInfo.getName() + " " + productInfo.getVersion() + " is up to date");
      }
    } catch (Exception e) {
      // Catching every Exception keeps the Timer alive, since an exception escaping a TimerTask
      // cancels its Timer.
      LOG.warn("Update check at " + url + " failed: " + e);
    }
  }

  private static String fetchNewestVersion(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // The configured value is in seconds, and HttpURLConnection takes milliseconds, e.g. 30
    // becomes 30000. A value of 0 means no timeout.
    int timeout = HttpUtils.getConnectionTimeoutSeconds() * 1000;
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    try {
      // Any status other than 200 counts as a failure, and the response body is not read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP status " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        // Surrounding whitespace, such as a trailing newline, is dropped before comparing.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Compares dot-separated versions part by part, numerically where both parts are numbers, e.g.
   * 1.10.0 is newer than 1.9.2 and 2.0 equals 2.0.0.
   */
  static int compareVersions(String a, String b) {
    // Hyphens split too, so "1.2-3" has three parts. A numeric part too long for a long throws
    // NumberFormatException, which run() logs as a failed check. A part that is not purely digits,
    // on either side, is compared with String.compareTo.
    String[] as = a.split("[.-]");
    String[] bs = b.split("[.-]");
    for (int i = 0; i < Math.max(as.length, bs.length); i++) {
      String x = i < as.length ? as[i] : "0";
      String y = i < bs.length ? bs[i] : "0";
      int result = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
