/*
 * Runs an embedded Jetty server that serves static dashboard files from the classpath alongside
 * REST endpoints, and can register itself with a dashboard master. The constructor resolves the
 * address and port and decides whether this instance hosts the master service. init() supplies the
 * caller's REST handler and enables the client service. start() creates Jetty, builds the handler
 * chain, starts it and then registers with an external master or with itself. The server field,
 * guarded by this object's monitor, is non-null from start until stop or a failed start, which is
 * what lets stop and a later start work.
 */
package org.quarorio.ehcachedx.dashboard;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.dashboard.handler.LicenseHandler;
import org.quarorio.ehcachedx.dashboard.handler.MasterHandler;
import org.quarorio.ehcachedx.dashboard.handler.RestHandler;
import org.quarorio.ehcachedx.dashboard.handler.RestHandlerList;
import org.quarorio.ehcachedx.dashboard.service.ClientService;
import org.quarorio.ehcachedx.dashboard.service.GeneralService;
import org.quarorio.ehcachedx.dashboard.service.MasterService;
import org.quarorio.ehcachedx.dashboard.util.DashboardRestProxy;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;
import org.quarorio.ehcachedx.monitor.util.PortUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.Server;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;

/**
 * <p/>
 * Dashboard server class which serves the static resources (the HTML/JavaScript files) and the dynamic ones (more
 * notably data, such as the CPU and Memory usage) through a REST-ish interface
 *
 */
public class DashboardServer {
    private static final Logger LOG = Logger.getLogger(DashboardServer.class.getName());

    private final String address;
    private final String name;
    private final String masterAddress;
    private final Integer masterPort;
    private final LicenseHandler licenseHandler;
    private final GeneralService generalService;
    /**
     * Non-null only when this instance is its own master, i.e. no master was configured or the
     * master matches this server's address and port.
     */
    private final MasterService masterService;
    private RestHandler restHandler;
    /**
     * Set by init(); without a REST handler it stays null, and then start() never registers with
     * any master.
     */
    private ClientService clientService;

    /**
     * Not final because assignFreePort may replace it before the server starts.
     */
    private Integer port;

    private Server server;

    public DashboardServer(String address, Integer port) throws UnknownHostException {
        this(address, port, null);
    }

    public DashboardServer(String address, Integer port, String name) throws UnknownHostException {
        this(address, port, name, null, null);
    }

    public DashboardServer(String address, Integer port, String name, String masterAddress, Integer masterPort)
            throws UnknownHostException {
        this(address, port, name, masterAddress, masterPort, null);
    }

    public DashboardServer(String address, Integer port, String name, String masterAddress, Integer masterPort,
                           String licenseFile) throws UnknownHostException {
        // Basic settings.
        this.name = name;
        this.licenseHandler = new LicenseHandler(licenseFile);

        // Init generic stuff.
        this.generalService = new GeneralService();

        // Init client related settings and services.
        if (address == null || address.length() == 0) {
            // Uses the local host's IP address text; an UnknownHostException from the lookup
            // escapes the constructor.
            this.address = calculateHostAddress();
        } else {
            this.address = address;
        }

        // Null or 0 both mean "pick any free port".
        if (port == null || 0 == port) {
            // The server field is still null here, so this cannot throw; the non-forced call only
            // logs at FINE.
            assignFreePort(false);
        } else {
            this.port = port;
        }

        // Init master related stuff.
        this.masterAddress = masterAddress;
        // Assigned after address and port are resolved, because requiresMasterService compares the
        // master settings against both.
        this.masterPort = masterPort;

        // Init master related services.
        if (requiresMasterService()) {
            this.masterService = new MasterService();
        } else {
            this.masterService = null;
        }
    }

    public SampledCounterConfig createCounterConfig() {
        return this.generalService.createCounterConfig();
    }

    /**
     * Must be called before start(); registerHandlers reads restHandler and clientService only
     * when start runs, so later calls don't change a running server.
     */
    public void init(RestHandler restHandler) {
        this.restHandler = restHandler;

        // Init client services.
        if (null == restHandler) {
            this.clientService = null;
        } else {
            this.clientService = new ClientService();
        }
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public Integer getPort() {
        return this.port;
    }

    /**
     * Rejects the change once a Jetty server exists; the forced flag only chooses between a
     * WARNING and a FINE log entry.
     */
    public void assignFreePort(boolean forced) throws IllegalStateException {
        synchronized (this) {
            if (this.server != null) {
                throw new IllegalStateException("Cannot change the port of an already started dashboard server.");
            }
        }

        // The new port replaces the configured one, so getPort and the peer listener's identifier
        // report it from now on.
        this.port = PortUtils.getFreePort();
        if (forced) {
            LOG.log(Level.WARNING,
                    "Resolving dashboard server port conflict by automatically using a free TCP/IP port to listen on: "
                            + this.port);
        } else {
            LOG.log(Level.FINE, "Automatically finding a free TCP/IP port to listen on: " + this.port);
        }
    }

    private String calculateHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Handler setup and the Jetty start happen under the lock, so a second call fails instead of
     * starting twice. Master registration runs after the lock is released, and its failures are
     * only logged.
     */
    public void start() throws DashboardException {
        synchronized (this) {
            if (this.server != null) {
                throw new DashboardException("The embedded dashboard server has already been started beforehand.");
            }
            // Init the server
            this.server = new Server(this.port);

            // Init handlers registered by default
            initHandlers();

            // Register handlers
            registerHandlers();

            // Fire !
            startHttpServer();
        }

        // Register with the master, if applicable.
        registerWithMaster();
    }

    /**
     * Must run before registerHandlers: the license handler's resolver is created here, and
     * registerHandlers calls hasExpirationDate, which reads it.
     */
    private void initHandlers() {
        if (null != this.licenseHandler)
            this.licenseHandler.init();
    }

    /**
     * Called from start while its lock is held; the monitor is reentrant, so this nested lock does
     * not block.
     */
    private synchronized void startHttpServer() throws DashboardException {
        try {
            this.server.start();
            LOG.info("Started dashboard server for " + this.address + ":" + this.port);
            // Wait until the server reports itself as started.
            while (!this.server.isStarted()) {
                // Polls every 100 ms until Jetty reports it has started.
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // The half-started server is stopped and cleared, so start() may be called again.
            try {
                // The stop failure is attached as suppressed to the original exception, so the
                // start failure remains the reported cause.
                this.server.stop();
            } catch (Exception stopFailure) {
                e.addSuppressed(stopFailure);
            }
            // Clearing the field lets start() be called again and makes stop() a no-op.
            this.server = null;
            throw new DashboardException("Unable to start embedded dashboard server for" + " address '" + this.address
                    + "' and port '" + this.port + "'.", e);
        }
    }

    /**
     * Jetty's HandlerList tries its handlers in order and stops at the first one that marks the
     * request handled. Static content is tried first, then the license check, then the REST
     * handlers. A 402 from the license handler therefore keeps a request away from every REST
     * handler.
     */
    private void registerHandlers() {
        // Resource handler for static content.
        ResourceHandler resourceHandler = new DashboardResourceHandler();
        // Static content is loaded from the "content" folder beside this package on the classpath,
        // e.g. org/quarorio/ehcachedx/dashboard/content.
        resourceHandler.setBaseResource(Resource.newClassPathResource(getClass().getPackage().getName()
                .replace('.', '/')
                + "/content"));

        // Bind different types of handlers.
        HandlerList handlers = new HandlerList();
        handlers.addHandler(resourceHandler);
        // The license handler is only placed in the chain when the license has an expiration date.
        if (null != this.licenseHandler && this.licenseHandler.hasExpirationDate())
            handlers.addHandler(this.licenseHandler);
        RestHandlerList restHandlers = new RestHandlerList();
        if (null != this.restHandler) {
            restHandlers.addHandler(this.restHandler);
        }
        if (null != this.clientService) {
            restHandlers.addHandler(new RestHandler<>(this.clientService));
        }
        if (null != this.masterService) {
            restHandlers.addHandler(new MasterHandler(this.masterService));
        }
        // The general service is always registered, last in the REST list, even when the server
        // was never given a handler.
        restHandlers.addHandler(new RestHandler<>(this.generalService));
        handlers.addHandler(restHandlers);
        this.server.setHandler(handlers);
    }

    /**
     * Registration counts as successful only when the reply is "ok"; other replies are ignored
     * without logging. An IOException is logged as severe for an external master and as a warning
     * for self-registration.
     */
    private void registerWithMaster() {
        if (this.clientService != null) {
            if (usesExternalMaster()) {
                try {
                    if ("ok".equals(DashboardRestProxy.registerClient(this.address, this.port, this.name,
                            this.masterAddress, this.masterPort))) {
                        LOG.info("Registered with the dashboard master at address '" + this.masterAddress
                                + "' and port '" + this.masterPort + "'");
                    }
                } catch (IOException ioe) {
                    LOG.severe("Couldn't register with the dashboard master at address '" + this.masterAddress
                            + "' and port '" + this.masterPort + "'\n"
                            + ExceptionUtils.getExceptionStackTrace(ioe));
                }
            } else {
                try {
                    if ("ok".equals(DashboardRestProxy.registerClient(this.address, this.port, this.name, this.address,
                            this.port))) {
                        LOG.fine("Registered as its own dashboard master at address '" + this.address + "' and port '"
                                + this.port + "'");
                    }
                } catch (IOException ioe) {
                    LOG.warning("Couldn't automatically become its own dashboard master"
                            + " at '" + this.address + "' and port '" + this.port + "'\n"
                            + ExceptionUtils.getExceptionStackTrace(ioe));
                }
            }
        }
    }

    private boolean usesExternalMaster() {
        return ((this.masterAddress != null) && (this.masterPort != null))
                && (!this.masterAddress.equals(this.address) || !this.masterPort.equals(this.port));
    }

    /**
     * True whenever either master field is null or both match this server, so it is never true
     * together with usesExternalMaster.
     */
    private boolean requiresMasterService() {
        return (null == this.masterAddress || null == this.masterPort || (this.masterAddress.equals(this.address) && this.masterPort
                .equals(this.port)));
    }

    /**
     * Does nothing if the server was never started. On a stop failure the field is kept, so stop()
     * can be retried.
     */
    public void stop() throws DashboardException {
        synchronized (this) {
            if (this.server != null) {
                try {
                    this.server.stop();
                    LOG.info("Stopped dashboard server for " + this.address + ":" + this.port);
                } catch (Exception e) {
                    throw new DashboardException("Unable to stop the embedded dashboard server.", e);
                }
                this.server = null;
            }
        }
    }

}
