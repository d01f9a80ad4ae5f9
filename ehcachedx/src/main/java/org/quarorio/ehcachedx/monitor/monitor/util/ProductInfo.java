/*
 * Loads build metadata from a classpath properties resource once, at construction. Each getter
 * returns one entry, or "UNKNOWN" when the key is absent. A missing resource or a read failure
 * throws RuntimeException, so no half-loaded instance is created. toString joins the fields into
 * one sentence.
 */
package org.quarorio.ehcachedx.monitor.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProductInfo {

  private static final String VERSION_RESOURCE = "/monitor.properties";
  private static final String UNKNOWN          = "UNKNOWN";

  private Properties          props            = new Properties();

  public ProductInfo() {
    this(VERSION_RESOURCE);
  }

  public ProductInfo(String resource) {
    parseProductInfo(resource);
  }

  private void parseProductInfo(String resource) {
    // With a leading slash, the path resolves from the classpath root and not from this class's
    // package.
    InputStream in = ProductInfo.class.getResourceAsStream(resource);

    if (in == null) { throw new RuntimeException("Can't find resource: " + resource); }

    // Try-with-resources closes the stream once it is loaded, and also when loading fails.
    try (in) {
      props.load(in);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

  }

  public String getName() {
    return props.getProperty("product-name", UNKNOWN);
  }

  public String getVersion() {
    return props.getProperty("version", UNKNOWN);
  }

  public String getBuiltBy() {
    return props.getProperty("built-by", UNKNOWN);
  }

  public String getBuildJdk() {
    return props.getProperty("build-jdk", UNKNOWN);
  }

  public String getBuildTime() {
    return props.getProperty("build-time", UNKNOWN);
  }

  public String getBuildRevision() {
    return props.getProperty("build-revision", UNKNOWN);
  }

  public String getPatchLevel() {
    return props.getProperty("patch-level", UNKNOWN);
  }

  @Override
  public String toString() {
    String versionString = String.format("%s version %s was built on %s, at revision %s, with jdk %s by %s",
        getName(), getVersion(), getBuildTime(), getBuildRevision(), getBuildJdk(), getBuiltBy());

    // The patch level is added only when set, so patch-level=2 appends ". Patch level 2". A value
    // of exactly "UNKNOWN" is also left out.
    if (!UNKNOWN.equals(getPatchLevel())) {
      versionString += ". Patch level " + getPatchLevel();
    }

    return versionString;
  }
}
