package org.quarorio.ehcachedx.monitor;

import java.net.UnknownHostException;
import java.util.Properties;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.CacheManagerPeerListenerFactory;
import net.sf.ehcache.util.PropertyUtil;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

/**
 * Creates {@code ProbePeerListener}s.
 * <p>
 * It declares the properties needed to support the {@code ProbePeerListener}.<p>
 *
 * The properties are:
 * <dl>
 * <dt>probeAddress</dt>
 * <dd>The address for hosting the probe the {@code ProbePeerListener} will register with</dd>
 * <dt>probePort</dt>
 * <dd>The port for hosting the probe the {@code ProbePeerListener} will register with (0 for automatic
 * port discovery)</dd>
 * <dt>probeName</dt>
 * <dd>The unique name of the probe the {@code ProbePeerListener} will register with</dd>
 * <dt>licenseFile</dt>
 * <dd>Optional license file which might be used as the probe is the one hosting the server</dd>
 * <dt>serverAddress</dt>
 * <dd>Address of the server the probe will register with</dd>
 * <dt>serverPort</dt>
 * <dd>Port of the server the probe will register with</dd>
 * </dl>
 */
public class ProbePeerListenerFactory extends CacheManagerPeerListenerFactory {

  public static final String PROPERTY_PROBE_ADDRESS = "probeAddress";

  public static final String PROPERTY_PROBE_PORT = "probePort";

  public static final String PROPERTY_PROBE_NAME = "probeName";

  public static final String PROPERTY_LICENSE_FILE = "licenseFile";

  public static final String PROPERTY_SERVER_ADDRESS = "serverAddress";

  public static final String PROPERTY_SERVER_PORT = "serverPort";

  /**
   * Missing properties come through as null: a null probe address or port means auto-detection,
   * and a null server means this probe hosts its own server.
   */
  @Override
  public CacheManagerPeerListener createCachePeerListener(CacheManager cacheManager, Properties properties) {
    String probeAddress = PropertyUtil.extractAndLogProperty(PROPERTY_PROBE_ADDRESS, properties);
    // An absent or unparsable value is converted by StringUtils; null or 0 makes the service
    // choose a free port.
    Integer probePort = StringUtils.convertToInt(PropertyUtil.extractAndLogProperty(PROPERTY_PROBE_PORT, properties));
    String probeName = PropertyUtil.extractAndLogProperty(PROPERTY_PROBE_NAME, properties);
    String licenseFile = PropertyUtil.extractAndLogProperty(PROPERTY_LICENSE_FILE, properties);
    String serverAddress = PropertyUtil.extractAndLogProperty(PROPERTY_SERVER_ADDRESS, properties);
    Integer serverPort = StringUtils.convertToInt(PropertyUtil.extractAndLogProperty(PROPERTY_SERVER_PORT, properties));
    try {
      // Note the argument order: the license file comes last here, unlike the DxService
      // constructors.
      return new ProbePeerListener(probeAddress, probePort, probeName, serverAddress, serverPort, cacheManager, licenseFile);
    } catch (UnknownHostException e) {
      // The checked host lookup failure is wrapped in Ehcache's unchecked CacheException so it
      // fits the factory contract.
      throw new CacheException ("Unable to create ProbePeerListener. Initial cause was " + e.getMessage(), e);
    }
  }

}
