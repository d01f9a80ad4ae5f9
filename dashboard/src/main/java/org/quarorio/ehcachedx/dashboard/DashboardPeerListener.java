/*
 * Plugs the embedded dashboard into Ehcache's peer-listener lifecycle. The constructor wraps the
 * cache manager in a CacheManagerService and builds a DashboardServer whose REST handler serves
 * that service. init() prepares the service and then starts the server, dispose() stops the
 * server, and the status field records each step. Cache add and remove notifications go to the
 * service. The unique identifier is built from the server's port, so a port conflict is resolved
 * by picking a new free port before startup.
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

public class DashboardPeerListener implements CacheManagerPeerListener {
    
    private final DashboardServer server;
    
    private final CacheManagerService cacheManagerService;
    
    /**
     * Volatile so that a getStatus call on another thread sees the latest value written by init or
     * dispose.
     */
    private volatile Status status;
    
    public DashboardPeerListener(
            String address, 
            Integer port, 
            String name, 
            String masterAddress, 
            Integer masterPort,
            CacheManager cacheManager,
            String licenseFile) throws UnknownHostException {
        
        cacheManagerService = new CacheManagerService(cacheManager);
        
        server = new DashboardServer(
            address, 
            port, 
            name,
            masterAddress,
            masterPort,
            new RestHandler(cacheManagerService),
            licenseFile);
         
        status = Status.STATUS_UNINITIALISED;
    }

    public void init() throws CacheException {
        // The service is initialised before the server starts, so the REST handler has a ready
        // service once requests arrive; if starting fails, the status stays uninitialised.
        cacheManagerService.init();

        try {
            server.start();
        } catch (DashboardException ex) {
            throw new CacheException("Unexpected error while starting the embedded dashboard server.", ex);
        }
        
        status = Status.STATUS_ALIVE;
    }

    public void dispose() throws CacheException {
        try {
            server.stop();
        } catch (DashboardException ex) {
            throw new CacheException("Unexpected error while stopping the embedded dashboard server.", ex);
        }
        
        status = Status.STATUS_SHUTDOWN;
    }

    public List getBoundCachePeers() {
        // This listener binds no cache peers, so the list is always empty.
        return Collections.emptyList();
    }

    public Status getStatus() {
        return status;
    }

    public String getUniqueResourceIdentifier() {
        // Example: a server on port 8080 yields
        // "org.quarorio.ehcachedx.dashboard.DashboardPeerListener:8080", so a new port also
        // changes the identifier.
        return DashboardPeerListener.class.getName() + ":" + server.getPort();
    }

    public void attemptResolutionOfUniqueResourceConflict() throws IllegalStateException, CacheException {
        // Forces a new free port and logs it as a warning; the server throws IllegalStateException
        // if it has already been started.
        server.assignFreePort(true);
    }

    public String getScheme() {
        return "Dashboard";
    }
    
    public void notifyCacheAdded(String cacheName) {
        if(null != cacheManagerService) {
            cacheManagerService.registerCache(cacheName);
        }
    }
    
    public void notifyCacheRemoved(String cacheName) {
        if(null != cacheManagerService) {
            cacheManagerService.unregisterCache(cacheName);
        }
    }
}
