package org.quarorio.ehcachedx.dashboard;

import java.net.UnknownHostException;
import java.util.Properties;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.CacheManagerPeerListenerFactory;
import net.sf.ehcache.util.PropertyUtil;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

/**
 * Builds a dashboard listener from the properties of the cache manager's listener configuration.
 */
public class DashboardPeerListenerFactory extends CacheManagerPeerListenerFactory {

    /** The property used to hold the IP address or hostname to bind to. */
    public static final String PROPERTY_DASHBOARD_ADDRESS = "dashboardAddress";

    /** The property used to specify which TCP/IP port to attempt to bind to. */
    public static final String PROPERTY_DASHBOARD_PORT = "dashboardPort";
    
    /** The property used to specify name of this dashboard instance. */
    public static final String PROPERTY_DASHBOARD_NAME = "dashboardName";
    
    /** The property used to specify the file with the license path. */
    public static final String PROPERTY_DASHBOARD_LICENSE_FILE = "dashboardLicenseFile";
    
    /** The property used to specify the address of the master dashboard instance. */
    public static final String PROPERTY_MASTER_DASHBOARD_ADDRESS = "dashboardMasterAddress";

    /** The property used to specify the port of the master dashboard instance. */
    public static final String PROPERTY_MASTER_DASHBOARD_PORT = "dashboardMasterPort";
    
    public CacheManagerPeerListener createCachePeerListener(CacheManager cacheManager, Properties properties) {
        
        // A missing or empty address makes the server use the local host's address. A null or zero
        // port makes it pick a free port.
        String dashboardAddress = PropertyUtil.extractAndLogProperty(PROPERTY_DASHBOARD_ADDRESS, properties);
        Integer dashboardPort = StringUtils.convertToInt(PropertyUtil.extractAndLogProperty(PROPERTY_DASHBOARD_PORT, properties));
        String dashboardName = PropertyUtil.extractAndLogProperty(PROPERTY_DASHBOARD_NAME, properties);
        String dashboardLicenseFile = PropertyUtil.extractAndLogProperty(PROPERTY_DASHBOARD_LICENSE_FILE, properties);
        // Both master settings are needed to register with another dashboard. If either is
        // missing, this instance becomes its own master.
        String dashboardMasterAddress = PropertyUtil.extractAndLogProperty(PROPERTY_MASTER_DASHBOARD_ADDRESS, properties);
        Integer dashboardMasterPort = StringUtils.convertToInt(PropertyUtil.
            extractAndLogProperty(PROPERTY_MASTER_DASHBOARD_PORT, properties));
        
        try {
            return new DashboardPeerListener(
                dashboardAddress, 
                dashboardPort, 
                dashboardName, 
                dashboardMasterAddress, 
                dashboardMasterPort, 
                cacheManager,
                dashboardLicenseFile);
        } catch (UnknownHostException ex) {
            // UnknownHostException can come from resolving the local host address. It is wrapped
            // so the factory signature needs no checked exception.
            throw new CacheException("Unable to create DashboardServer. Initial cause was "
                    + ex.getMessage(), ex);
        }
    }
    
}
