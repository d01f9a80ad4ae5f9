/*
 * Wraps an embedded Jetty server that serves static content from the classpath, an optional
 * license page and a chain of REST handlers. The constructor fills in defaults, the local host
 * address and a free port. It then compares the master address and port with its own to decide
 * whether this instance hosts the master service itself or reports to an external master. start()
 * builds and starts Jetty under the object's lock and then registers with the master over REST.
 * stop() shuts Jetty down and clears the field, so a non-null server also marks the started state,
 * during which the port cannot be changed.
 */
package org.quarorio.ehcachedx.dashboard;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.dashboard.handler.LicenseHandler;
import org.quarorio.ehcachedx.dashboard.handler.MasterHandler;
import org.quarorio.ehcachedx.dashboard.handler.RestHandler;
import org.quarorio.ehcachedx.dashboard.handler.RestHandlerList;
import org.quarorio.ehcachedx.dashboard.service.ClientService;
import org.quarorio.ehcachedx.dashboard.service.MasterService;
import org.quarorio.ehcachedx.dashboard.util.DashboardRestProxy;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;
import org.quarorio.ehcachedx.dashboard.util.PortUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.Server;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;

/**
 * The embedded server used by the dashboard. 
 */
public class DashboardServer {
    
    /** This server's logger. */
    private static final Logger LOG = Logger.getLogger(DashboardServer.class.getName());
    
    private final String address;
    
    private final String name;

    private final String masterAddress;
    
    private final Integer masterPort;
    
    private final LicenseHandler licenseHandler;
    
    /**
     * Null when no REST handler is passed in, which also leaves the client service unset and skips
     * master registration.
     */
    private final RestHandler restHandler;
    
    /**
     * Set only when this instance is its own master, as decided by requiresMasterService.
     */
    private final MasterService masterService;
    
    private final ClientService clientService;
    
    /**
     * Not final because assignFreePort may replace it while the server is not started.
     */
    private Integer port;
    
    /**
     * Set at the start of start() and cleared by stop() or by a failed startHttpServer; checked
     * under the object's lock.
     */
    private Server server;
    
    /**
     * The shorter constructors pass null for each omitted argument down to the full constructor,
     * so they run without a REST handler and therefore without client registration.
     */
    public DashboardServer(String address, Integer port) throws UnknownHostException {
        
        this(address, port, null);
    }

    public DashboardServer(String address, Integer port, String name) throws UnknownHostException {
        
        this(address, port, name, null, null);
    }

    public DashboardServer(
            String address, 
            Integer port, 
            String name, 
            String masterAddress, 
            Integer masterPort) throws UnknownHostException {
        
        this(address, port, name, masterAddress, masterPort, null);
    }
    
    public DashboardServer(
            String address, 
            Integer port, 
            String name, 
            String masterAddress, 
            Integer masterPort,
            String licenseFile) throws UnknownHostException {
        
        this(address, port, name, masterAddress, masterPort, null, licenseFile);
    }

    public DashboardServer(
            String address, 
            Integer port, 
            String name, 
            String masterAddress, 
            Integer masterPort,
            RestHandler restHandler,
            String licenseFile) throws UnknownHostException {
        
        this.name = name;
        licenseHandler = new LicenseHandler(licenseFile);
        this.restHandler = restHandler;
        
        // The client service exists exactly when a REST handler is given; without one there is no
        // ClientService endpoint and no registration with a master.
        if(null == restHandler) {
            clientService = null;
        } else {
            clientService = new ClientService();
        }
        
        // A null or empty address falls back to the local host's IP address, which may throw
        // UnknownHostException.
        if((null == address) || (0 == address.length())) {
            this.address = calculateHostAddress();
        } else {
            this.address = address;
        }
        
        // A null or 0 port asks for an automatically chosen free port, logged at FINE because
        // forced is false.
        if ((null == port) || (0 == port)) {
            assignFreePort(false);
        } else {
            this.port = port;
        }
        
        this.masterAddress = masterAddress;
        this.masterPort = masterPort;
        
        // Must follow the address and port resolution above, since the check compares the master
        // with them. Example: with port 9000, a master on the same address and port 9000 makes
        // this instance its own master, while a master port of 9001 makes it a client.
        if (requiresMasterService()) {
            masterService = new MasterService();
        } else {
            masterService = null;
        }
    }

    public String getName() {
        return name;
    }
    
    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }
    
    /**
     * Assign a new, free port to this server, if possible.
     * 
     * @throws IllegalStateException if an attempt is made to change a port of a server that 
     *                               has already been started. 
     */
    public void assignFreePort(boolean forced) throws IllegalStateException {
        synchronized(this) {
            // The lock keeps this started check consistent with a concurrent start().
            if (null != server) {
                throw new IllegalStateException("Cannot change the port of an already started dashboard server.");
            }
        }
        
        this.port = PortUtils.getFreePort();
        // The flag only selects the log level: WARNING when resolving a conflict, FINE for the
        // default case.
        if (forced) {
            LOG.log(Level.WARNING, "Resolving dashboard server port conflict by automatically using a "
                + "free TCP/IP port to listen on: " + port);
        } else {
            LOG.log(Level.FINE, "Automatically finding a free TCP/IP port to listen on: " + port);
        }
    }

    private String calculateHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    public void start() throws DashboardException {
        // Holding the lock across creation, handler setup and startup means a concurrent second
        // start() sees a non-null server and fails.
        synchronized (this) {
            if (null != server) {
                throw new DashboardException("The embedded dashboard server has already been started beforehand.");
            }
            server = new Server(port);
            
            // The license handler is initialised before registerHandlers asks whether it has a
            // valid license.
            initHandlers();
            registerHandlers();
            startHttpServer();
        }
        // Runs outside the lock and after Jetty is up, so a server that is its own master can
        // answer its own registration call.
        registerWithMaster();
    }
    
    private void initHandlers() {
        if(null != licenseHandler) {
            licenseHandler.init();
        }
    }
    
    private synchronized void startHttpServer() throws DashboardException {
        try {
            server.start();
            LOG.info("Started dashboard server for " + address + ":" + port);
            // Polls in 100 ms steps until Jetty reports that it has started.
            while (!server.isStarted()) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            // The half-started server is stopped and cleared, so start() may be called again.
            try {
                server.stop();
            } catch (Exception stopFailure) {
                ex.addSuppressed(stopFailure);
            }
            server = null;
            throw new DashboardException("Unable to start embedded dashboard server for address '" + address 
                    + "' and port '" + port + "'.", ex);
        }
    }
    
    private void registerHandlers() {
        ResourceHandler resourceHandler = new DashboardResourceHandler();
        
        // Example: package org.quarorio.ehcachedx.dashboard serves static files from classpath
        // folder org/quarorio/ehcachedx/dashboard/content.
        resourceHandler.setBaseResource(Resource.newClassPathResource(
                getClass().getPackage().getName().replace('.', '/') + "/content"));
        // Jetty's HandlerList offers a request to its handlers in order, so static resources come
        // first, then the license page, then the REST handlers.
        HandlerList handlers = new HandlerList();
        // The REST handlers are collected in their own list, which is added to the main list as a
        // single handler.
        RestHandlerList restHandlers = new RestHandlerList();
        
        handlers.addHandler(resourceHandler);
        
        // The license page is installed only while no valid license is found.
        if((null != licenseHandler) && (!licenseHandler.hasValidLicense())) {
            handlers.addHandler(licenseHandler);
        }
        
        if(null != this.restHandler) {
            restHandlers.addHandler(restHandler);
        }
        if(null != this.clientService) {
            restHandlers.addHandler(new RestHandler<ClientService>(clientService));
        }
        if(null != this.masterService) {
            restHandlers.addHandler(new MasterHandler(masterService));
        }
        handlers.addHandler(restHandlers);
        
        server.setHandler(handlers);
    }
    
    private void registerWithMaster() {
        // Only servers with a REST handler register. Failures are logged rather than thrown, so
        // start() still succeeds.
        if(null != clientService) {
            String result;
            if (usesExternalMaster()) {
                try {
                    result = DashboardRestProxy.registerClient(address, port, name, masterAddress, masterPort);
                    // Only the reply "ok" is logged as success; any other reply is ignored.
                    if ("ok".equals(result)) {
                        LOG.info("Registered with the dashboard master at address '" + masterAddress + "' and port '" 
                            + masterPort + "'");
                    }
                } catch (IOException ex) {
                    LOG.severe("Couldn't register with the dashboard master at address '" + masterAddress 
                        + "' and port '" + masterPort + "'\n" + ExceptionUtils.getExceptionStackTrace(ex));
                }
            } else {
                try {
                    // Without an external master, the server registers at its own address and
                    // port, where its own MasterService handles the call.
                    result = DashboardRestProxy.registerClient(address, port, name, address, port);
                    if ("ok".equals(result)) {
                        LOG.fine("Registered as its own dashboard master at address '" + address + "' and port '" 
                            + port + "'");
                    }
                } catch (IOException ex) {
                    LOG.warning("Couldn't automatically become its own dashboard master at '" + address + "' and port '"
                        + port + "'\n" + ExceptionUtils.getExceptionStackTrace(ex));
                }
            }
        }
    }
    
    private boolean usesExternalMaster() {
        // True only when both master values are set and differ from this server's address or port.
        return ((null != masterAddress) && (null != masterPort)) 
            && ((!masterAddress.equals(address)) || (!masterPort.equals(port)));
    }
    
    private boolean requiresMasterService() {
        // The exact complement of usesExternalMaster: either no master is configured or the master
        // is this server itself.
        return (null == masterAddress) || (null == masterPort) 
            || ((masterAddress.equals(address)) && (masterPort.equals(port)));
    }
    
    public void stop() throws DashboardException {
        synchronized (this) {
            // Stopping a server that was never started does nothing.
            if (null != server) {
                try {
                    server.stop();
                    LOG.info("Stopped dashboard server for " + address + ":" + port);
                } catch (Exception ex) {
                    throw new DashboardException("Unable to stop the embedded dashboard server.", ex);
                }
                // Cleared only after Jetty stops successfully, which lets start() and
                // assignFreePort be used again; if stopping throws, the field stays set.
                server = null;
            }
        }
    }
}
