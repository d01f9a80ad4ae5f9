/*
 * Embeds the dashboard server into Ehcache's peer-listener lifecycle. The constructor builds the
 * server, then a CacheManagerService fed with the server's counter config, then a REST handler
 * over that service, which it hands to the server. init() prepares the service, starts the server
 * and marks the listener alive. dispose() stops the server and marks it shut down. Cache add and
 * remove notifications are passed on to the service so its set of monitored caches follows the
 * cache manager.
 */
package org.quarorio.ehcachedx.dashboard;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.CacheManagerPeerListener;

import org.quarorio.ehcachedx.dashboard.handler.RestHandler;
import org.quarorio.ehcachedx.dashboard.service.CacheManagerService;

/**
 * <p/>
 * EHCache's peer listener class that embeds the dashboard server.
 *
 */
public class DashboardPeerListener implements CacheManagerPeerListener {
    private final CacheManagerService cacheManagerService;
    private final DashboardServer server;
    private volatile Status status;

    public DashboardPeerListener(String address, Integer port, String name, String masterAddress, Integer masterPort,
                                 CacheManager cacheManager, String licenseFile) throws UnknownHostException {
        this.server = new DashboardServer(address, port, name, masterAddress, masterPort, licenseFile);

        this.cacheManagerService = new CacheManagerService(this.server.createCounterConfig(), cacheManager);
        // The handler must reach the server before init() calls server.start(), because start
        // builds its handler chain from what server.init stored.
        this.server.init(new RestHandler<>(this.cacheManagerService));

        this.status = Status.STATUS_UNINITIALISED;
    }

    public void init() throws CacheException {
        // Runs before the HTTP server starts, so the service is prepared before its REST handler
        // can receive any request.
        this.cacheManagerService.init();
        try {
            this.server.start();
        } catch (DashboardException de) {
            throw new CacheException("Unexpected error while starting the embedded dashboard server.", de);
        }
        // Reached only if the server started; on failure the CacheException propagates and the
        // status stays uninitialised.
        this.status = Status.STATUS_ALIVE;
    }

    public void dispose() throws CacheException {
        try {
            this.server.stop();
        } catch (DashboardException de) {
            throw new CacheException("Unexpected error while stopping the embedded dashboard server.", de);
        }
        // If stopping fails, the exception propagates and the status keeps its previous value.
        this.status = Status.STATUS_SHUTDOWN;
    }

    public List getBoundCachePeers() {
        // This listener binds no cache peers, so Ehcache always gets an empty list.
        return Collections.emptyList();
    }

    public Status getStatus() {
        return status;
    }

    public String getUniqueResourceIdentifier() {
        // Includes the current port, e.g. the class name followed by ":9889", so the identifier
        // changes when conflict resolution picks a new port.
        return DashboardPeerListener.class.getName() + ":" + this.server.getPort();
    }

    public void attemptResolutionOfUniqueResourceConflict() throws IllegalStateException, CacheException {
        // Moves to another free port; this throws IllegalStateException if the server is already
        // started or starting.
        this.server.assignFreePort(true);
    }

    public String getScheme() {
        return "Dashboard";
    }

    public void notifyCacheAdded(String cacheName) {
        if (this.cacheManagerService != null) {
            this.cacheManagerService.registerCache(cacheName);
        }
    }

    public void notifyCacheRemoved(String cacheName) {
        if (this.cacheManagerService != null) {
            this.cacheManagerService.unregisterCache(cacheName);
        }
    }

}
