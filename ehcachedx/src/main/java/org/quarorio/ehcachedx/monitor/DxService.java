/*
 * Hosts the monitoring web application on an embedded Jetty server. Depending on its configuration
 * it runs as a probe, as the server that probes register with, or as both when the configured
 * server is itself. The constructor fixes the address, port and role, creating server-side
 * services and registering a license when no distinct external server is configured. init decides
 * whether a probe service exists. start then builds Jetty, installs the handler chain, starts it
 * and registers the probe, taking credentials and a license back from the reply. A non-null
 * httpServer marks the service as started, and start and stop check it under the instance lock.
 */
package org.quarorio.ehcachedx.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quarorio.ehcachedx.license.LicenseResolver;
import org.quarorio.ehcachedx.monitor.probe.counter.sampled.SampledCounterConfig;
import org.quarorio.ehcachedx.monitor.common.Service;
import org.quarorio.ehcachedx.monitor.handler.AuthenticationHandler;
import org.quarorio.ehcachedx.monitor.handler.DxResourceHandler;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.handler.RedirectHandler;
import org.quarorio.ehcachedx.monitor.handler.RestHandler;
import org.quarorio.ehcachedx.monitor.handler.RestHandlerList;
import org.quarorio.ehcachedx.monitor.handler.ServerHandler;
import org.quarorio.ehcachedx.monitor.service.AuthenticationService;
import org.quarorio.ehcachedx.monitor.service.GeneralService;
import org.quarorio.ehcachedx.monitor.service.LicenseService;
import org.quarorio.ehcachedx.monitor.service.LifeCycleService;
import org.quarorio.ehcachedx.monitor.service.ProbeRegistrationService;
import org.quarorio.ehcachedx.monitor.service.ProbeService;
import org.quarorio.ehcachedx.monitor.service.ServerService;
import org.quarorio.ehcachedx.dashboard.util.ExceptionUtils;
import org.quarorio.ehcachedx.monitor.util.PortUtils;
import org.quarorio.ehcachedx.monitor.util.RestProxy;
import org.quarorio.ehcachedx.org.mortbay.jetty.Server;
import org.quarorio.ehcachedx.org.mortbay.jetty.nio.SelectChannelConnector;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;
import org.quarorio.ehcachedx.org.mortbay.thread.QueuedThreadPool;

/**
 * Application services hosted over HTTP by a probe or server.
 */
public class DxService implements Service {
    private static final Logger LOG = Logger.getLogger(DxService.class.getName());
    private final String address;
    private final String name;
    /**
     * When false the connector listens on all interfaces, and address is then used only for
     * logging and registration.
     */
    private final boolean bindStrictly;
    private final String serverAddress;
    /**
     * If either of serverAddress or serverPort is null, or both equal this service's own address
     * and port, this instance hosts the server itself.
     */
    private final Integer serverPort;
    private final RedirectHandler redirectHandler;

    /**
     * Both are set by init; probeService is non-null only when a non-null rest handler was passed,
     * and that gates the probe handler and registration.
     */
    private RestHandler restHandler;
    private ProbeService probeService;

    // Application services
    private final LicenseHandler licenseHandler;
    private final LicenseService licenseService;
    private final LifeCycleService lifeCycleService;
    private final GeneralService generalService;
    private final ProbeRegistrationService probeRegistrationService;
    private final ServerService serverService;

    /**
     * Copied to the thread pool inside start, so changing it after start has no effect on the
     * running server.
     */
    private boolean daemon = false;

    // Backend
    private Server httpServer;
    /**
     * Written in the constructor and by assignFreePort, which refuses once httpServer is set.
     */
    private Integer port;

    /**
     * userName may come from setUserName before start or be replaced by the registration reply
     * after start.
     */
    private String userName;

    private String hashedPassword;

    /**
     * A new instance is built on every start in registerHandlers, and registration results are
     * pushed into it afterwards.
     */
    private AuthenticationService authenticationService;

    /**
     * Constructor taking default parameters.
     *
     * @param address address the {@code DxProbe} shall bind to
     * @param port port the probe listens to
     *
     * @throws UnknownHostException if no IP address could be found for the localhost
     */
    public DxService(String address, Integer port) throws UnknownHostException {
        this(address, port, null);
    }

    /**
     * Constructor providing probe name.
     *
     * @param address address the {@code DxProbe} shall bind to
     * @param port port the probe listens to
     * @param name name for the probe
     *
     * @throws UnknownHostException if no IP address could be found for the localhost
     */
    public DxService(String address, Integer port, String name) throws UnknownHostException {
        this(address, port, name, null, null);
    }

    /**
     * Constructor providing probe name and server address.
     *
     * @param address address the {@code DxProbe} shall bind to
     * @param port port the probe listens to
     * @param name name for the probe
     * @param serverAddress address of the {@code DxServer}
     * @param serverPort port of the {@code DxServer}
     *
     * @throws UnknownHostException if no IP address could be found for the localhost
     */
    public DxService(String address, Integer port, String name, String serverAddress, Integer serverPort) throws UnknownHostException {
        this(address, port, name, serverAddress, serverPort, null);
    }

    /**
     * Constructor providing all parameters.
     *
     * @param address address the {@code DxProbe} shall bind to
     * @param port port the probe listens to
     * @param name name for the probe
     * @param serverAddress address of the {@code DxServer}
     * @param serverPort port of the {@code DxServer}
     * @param licenseFile path to a license file
     *
     * @throws UnknownHostException if no IP address could be found for the localhost
     */
    public DxService(String address, Integer port, String name, String serverAddress, Integer serverPort, String licenseFile) throws UnknownHostException {
        this(address, port, name, serverAddress, serverPort, licenseFile, false);
    }

    public DxService(String address, Integer port, String name, String serverAddress, Integer serverPort, String licenseFile, boolean bindStrictly) throws UnknownHostException {
        this.name = name;
        this.bindStrictly = bindStrictly;
        this.licenseHandler = new LicenseHandler();
        // Maps the bare root path to the monitor page; the map is built with an anonymous HashMap
        // subclass whose initializer adds the single entry.
        this.redirectHandler = new RedirectHandler(new HashMap<String, String>() {
            {
                put("/", "/monitor");
            }
        });
        this.generalService = new GeneralService();
        this.lifeCycleService = new LifeCycleService(this, this.licenseHandler);
        this.licenseService = new LicenseService();

        // Null or empty means the local host's IP address, and that lookup is what can throw
        // UnknownHostException.
        if (address == null || address.length() == 0) {
            this.address = calculateHostAddress();
        } else {
            this.address = address;
        }

        // httpServer is still null here, so assignFreePort cannot refuse during construction.
        if (port == null || (0 == port)) {
            // no port given (or 0): pick a free one
            assignFreePort(false);
        } else {
            // else take the port
            this.port = port;
        }

        this.serverAddress = serverAddress;
        this.serverPort = serverPort;

        if (requiresServerService()) {
            this.licenseHandler.registerLicense(licenseFile);
            this.serverService = new ServerService();
            this.probeRegistrationService = new ProbeRegistrationService(licenseHandler, serverService);
        } else {
            // A probe that reports to an external server registers a license only when one was
            // supplied.
            if (licenseFile != null) {
                this.licenseHandler.registerLicense(licenseFile);
            }
            this.serverService = null;
            this.probeRegistrationService = null;
        }
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public SampledCounterConfig createCounterConfig() {
        return generalService.createCounterConfig();
    }

    /**
     * Must run before start to have any effect, since registerHandlers and registerWithServer read
     * probeService there.
     */
    public void init(RestHandler restHandler) {
        this.restHandler = restHandler;
        if (null == restHandler) {
            this.probeService = null;
        } else {
            this.probeService = new ProbeService();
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
     * Refuses once the server is started or starting; the port assignment itself is outside the
     * lock, so concurrent calls can race.
     */
    public void assignFreePort(boolean forced) throws IllegalStateException {
        synchronized (this) {
            if (httpServer != null) {
                throw new IllegalStateException("Cannot change the port of an already started DX service.");
            }
        }

        // This runs after the lock is released, so the chosen port is not guarded against a
        // concurrent start.
        port = PortUtils.getFreePort();
        if (forced) {
            LOG.log(Level.WARNING, "Resolving port conflict by automatically using a free TCP/IP port to listen on: " + port);
        } else {
            LOG.log(Level.FINE, "Automatically finding a free TCP/IP port to listen on: " + port);
        }
    }

    private String calculateHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    public void start() throws DxException {
        synchronized (this) {
            if (httpServer != null) {
                throw new DxException("The DX service has already been started beforehand.");
            }

            // Credentials are copied once at start, so later calls to setUserName or
            // setHashedPassword do not reach the server service.
            if (serverService != null) {
                this.serverService.setUserName(userName);
                this.serverService.setHashedPassword(hashedPassword);
            }

            // A null host makes the connector listen on every interface.
            httpServer = createServer(bindStrictly ? address: null, port);
            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setDaemon(daemon);
            httpServer.setThreadPool(threadPool);
            // Asks Jetty to stop this server when the JVM shuts down.
            httpServer.setStopAtShutdown(true);
            // Handlers must be installed on the created server before startBackend starts it.
            registerHandlers();
            startBackend();
        }

        // Runs after the server is up, because self-registration sends a request to this same
        // server.
        registerWithServer();

        // Credentials received in the registration reply replace the ones the authentication
        // service was built with in registerHandlers.
        if (authenticationService != null) {
            this.authenticationService.setUserName(userName);
            this.authenticationService.setPassword(hashedPassword);
        }
    }

    /**
     * A server with one connector on the host (null for all interfaces) and port.
     */
    public static Server createServer(String host, int port) {
        // One connector only; callers choose host and port, and nothing is started here.
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        return server;
    }

    /**
     * Called from start while the instance lock is already held; Java locks are reentrant, so this
     * does not block.
     */
    private synchronized void startBackend() throws DxException {
        try {
            this.httpServer.start();

            if (serverService != null) {
                LOG.info("Started server at http://" + address + ":" + port + "/monitor");
            } else if (probeService != null) {
                LOG.info("Started probe at http://" + address + ":" + port + "/monitor" + "/list");
            } else {
                LOG.info("Started server for " + address + ":" + port);
            }

            // wait until the server reports being started
            while (!httpServer.isStarted()) {
                // Polls every 100 ms with no timeout; an interrupt during the sleep lands in the
                // catch below and fails the start.
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // The half-started server is stopped and cleared, so start() may be called again.
            try {
                httpServer.stop();
            } catch (Exception stopFailure) {
                e.addSuppressed(stopFailure);
            }
            // Clearing the field is what lets a later start call proceed instead of reporting an
            // earlier start.
            httpServer = null;
            throw new DxException("Unable to start DX service for address '" + address + "' " + "and port '" + port + "'.", e);
        }
    }

    /**
     * Handlers are tried in the order they are added, so earlier entries take precedence for a
     * request.
     */
    private void registerHandlers() {
        HandlerList handlers = new HandlerList();
        // The redirect goes first so "/" is sent to "/monitor" before static content is looked up.
        handlers.addHandler(redirectHandler);

        ResourceHandler resourceHandler = new DxResourceHandler();
        resourceHandler.setBaseResource(
                Resource.newClassPathResource(getClass().getPackage().getName().replace('.', '/') + "/content"));
        handlers.addHandler(resourceHandler);

        RestHandlerList restHandlers = new RestHandlerList();
        if (probeService != null) {
            restHandlers.addHandler(new RestHandler(probeService));
        }
        if (probeRegistrationService != null) {
            restHandlers.addHandler(new RestHandler(probeRegistrationService));
        }
        restHandlers.addHandler(new RestHandler(generalService));
        restHandlers.addHandler(licenseHandler);
        restHandlers.addHandler(new RestHandler(licenseService));

        // Built from the credentials known at this point; registerWithServer may replace them
        // after startup.
        this.authenticationService = new AuthenticationService(userName, hashedPassword);
        restHandlers.addHandler(new AuthenticationHandler(this.authenticationService));

        if (restHandler != null) {
            restHandlers.addHandler(restHandler);
        }
        if (serverService != null) {
            restHandlers.addHandler(new ServerHandler(serverService));
        }
        // The life-cycle service is added last, after every other REST handler.
        restHandlers.addHandler(new RestHandler(lifeCycleService));
        handlers.addHandler(restHandlers);

        this.httpServer.setHandler(handlers);
    }

    private void registerWithServer() {
        // Only a probe, meaning init received a rest handler, registers itself and reads
        // credentials or a license.
        if (this.probeService != null) {
            String response = null;

            // An external server is one whose address or port differs from this service's own;
            // otherwise the probe registers with itself.
            if (usesExternalServer()) {
                // if an external server is defined, we use it exclusively
                try {
                    response = RestProxy.registerProbe(address, port, name, null, serverAddress, serverPort);
                    LOG.info("Registered with server at address '" + serverAddress + "' and port '" + serverPort + "'");
                } catch (IOException e) {
                    LOG.severe("Couldn't register server at address '"
                            + serverAddress + "' and port '" + serverPort + "'\n"
                            + ExceptionUtils.getExceptionStackTrace(e));
                }
            } else {
                // otherwise we register with ourselves
                try {
                    response = RestProxy.registerProbe(address, port, name, null, address, port);
                    LOG.fine("Registered as its own server at address '" + address + "' and port '" + port + "'");
                } catch (IOException e) {
                    LOG.warning("Couldn't automatically become its own server at '"
                            + address + "' and port '" + port + "'\n"
                            + ExceptionUtils.getExceptionStackTrace(e));
                }
            }

            String license = null;
            // A reply of exactly "ok" or a failed call (null) carries no settings. For example,
            // "user:admin\npassword:x1\nlicense:QUJD" sets userName "admin", hashedPassword "x1"
            // and license "QUJD".
            if (response != null && !"ok".equals(response)) {
                // Both ':' and newline separate tokens, so the reply is read as alternating key
                // and value tokens.
                StringTokenizer tokenizer = new StringTokenizer(response.trim(), ":\n");
                while (tokenizer.hasMoreTokens()) {
                    String key = tokenizer.nextToken();
                    // A trailing key with no value after it is dropped.
                    if (tokenizer.hasMoreTokens()) {
                        String value = tokenizer.nextToken();

                        if ("user".equals(key.trim())) {
                            this.userName = value.trim();
                        } else if ("password".equals(key.trim())) {
                            this.hashedPassword = value.trim();
                        } else if ("license".equals(key.trim())) {
                            license = value.trim();
                        }
                    }
                }
            }

            if (null == license) {
                this.licenseHandler.registerLicense(null);
            } else {
                // The base64 prefix is added back so LicenseResolver decodes the inline value
                // instead of treating it as a file path.
                this.licenseHandler.registerLicense(LicenseResolver.BASE64_PREFIX + license);
            }
        }
    }

    private boolean usesExternalServer() {
        // This is the exact negation of requiresServerService: both coordinates are set, and the
        // address or the port differs.
        return serverAddress != null && serverPort != null
                && (!serverAddress.equals(address) || !serverPort.equals(port));
    }

    private boolean requiresServerService() {
        // True when either coordinate is missing, or both match this service, so this instance
        // serves as its own server.
        return null == serverAddress
                || null == serverPort
                || (serverAddress.equals(address) && serverPort.equals(port));
    }

    public void stop() throws DxException {
        synchronized (this) {
            // Calling stop without a running server does nothing. The field is cleared only after
            // a successful stop, so if stop fails the service stays marked as started and start
            // keeps refusing.
            if (httpServer != null) {
                try {
                    httpServer.stop();
                    if (probeService != null) {
                        LOG.info("Stopped probe for " + address + ":" + port);
                    } else {
                        LOG.info("Stopped server for " + address + ":" + port);
                    }
                } catch (final Exception e) {
                    throw new DxException("Unable to stop the DX service.", e);
                }
                httpServer = null;
            }
        }
    }

    public LicenseHandler getLicenseHandler() {
        return this.licenseHandler;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }
}
