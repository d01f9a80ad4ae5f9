package org.quarorio.ehcachedx.monitor;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.CacheManagerPeerListener;

import org.quarorio.ehcachedx.monitor.handler.RestHandler;
import org.quarorio.ehcachedx.monitor.service.CacheManagerService;
import org.quarorio.ehcachedx.monitor.service.CacheManagerServiceAPI;

/**
 * Ehcache's peer listener that embeds the monitoring probe: a {@link DxService} serving the cache
 * manager's methods under the "probe" prefix.
 */
public class ProbePeerListener implements CacheManagerPeerListener {
    private final CacheManagerService cacheManagerService;
    private final DxService service;
    /**
     * Volatile so that a status set by init or dispose is seen by getStatus on any thread. It goes
     * from UNINITIALISED to ALIVE to SHUTDOWN.
     */
    private volatile Status status;

    public ProbePeerListener(String address, Integer port, String name, String serverAddress, Integer serverPort,
                             CacheManager cacheManager, String licenseFile) throws UnknownHostException {
        // The service is built first so its counter config can feed the cache manager service, and
        // the REST handler is passed in before start so it is included when handlers are
        // registered.
        this.service = new DxService(address, port, name, serverAddress, serverPort, licenseFile);
        this.cacheManagerService = new CacheManagerService(this.service.createCounterConfig(), cacheManager);
        this.service.init(new RestHandler<CacheManagerService>(this.cacheManagerService, CacheManagerServiceAPI.METHOD_PREFIX));
        this.status = Status.STATUS_UNINITIALISED;
    }

    /**
     * The cache manager service is set up before the probe starts serving. If start fails, the
     * status is left as it was, so a probe that never started is never ALIVE.
     */
    public void init() throws CacheException {
        this.cacheManagerService.init();
        try {
            this.service.start();
        } catch (DxException e) {
            throw new CacheException("Unexpected error while starting the probe.", e);
        }
        this.status = Status.STATUS_ALIVE;
    }

    /**
     * A failed stop throws before the status changes, so the status only becomes SHUTDOWN after a
     * clean stop.
     */
    public void dispose() throws CacheException {
        try {
            this.service.stop();
        } catch (DxException e) {
            throw new CacheException("Unexpected error while stopping the probe.", e);
        }
        this.status = Status.STATUS_SHUTDOWN;
    }

    public List getBoundCachePeers() {
        // The probe does no cache replication, so it never reports bound peers.
        return Collections.emptyList();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Follows the current port, for example
     * "org.quarorio.ehcachedx.monitor.ProbePeerListener:9889", so it changes whenever a new port
     * is assigned.
     */
    public String getUniqueResourceIdentifier() {
        return ProbePeerListener.class.getName() + ":" + this.service.getPort();
    }

    public void attemptResolutionOfUniqueResourceConflict() throws IllegalStateException, CacheException {
        // getUniqueResourceIdentifier reports whatever port the service ends up with.
        this.service.assignFreePort(true);
    }

    public String getScheme() {
        return "Probe";
    }

    /**
     * Keeps the cache manager service's registrations in step with the caches Ehcache adds and
     * removes.
     */
    public void notifyCacheAdded(String cacheName) {
        this.cacheManagerService.registerCache(cacheName);
    }

    public void notifyCacheRemoved(String cacheName) {
        this.cacheManagerService.unregisterCache(cacheName);
    }
}
