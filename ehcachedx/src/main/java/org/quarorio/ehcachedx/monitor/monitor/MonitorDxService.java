/*
 * Builds, starts and stops an embedded Jetty HTTP server that serves the monitor's redirect,
 * static content and REST handlers. The constructor fixes the address and port and creates the
 * services. It also decides whether this monitor hosts the server-side service itself: it does
 * when no separate server address and port are configured, or when they equal its own. start()
 * creates the server, applies an optional XML configuration, sets the thread pool and registers
 * handlers, then starts the server and blocks until it reports started. The shared httpServer
 * field is read and written only under the instance lock, and Config is a fluent builder read once
 * by the constructor.
 */
package org.quarorio.ehcachedx.monitor.monitor;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.monitor.service.AuthenticationService;
import org.quarorio.ehcachedx.monitor.DxException;
import org.quarorio.ehcachedx.monitor.DxService;
import org.quarorio.ehcachedx.monitor.service.GeneralService;
import org.quarorio.ehcachedx.monitor.service.LicenseService;
import org.quarorio.ehcachedx.monitor.service.LifeCycleService;
import org.quarorio.ehcachedx.monitor.common.Service;
import org.quarorio.ehcachedx.monitor.handler.AuthenticationHandler;
import org.quarorio.ehcachedx.monitor.handler.DxResourceHandler;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.handler.RedirectHandler;
import org.quarorio.ehcachedx.monitor.handler.RestHandler;
import org.quarorio.ehcachedx.monitor.handler.RestHandlerList;
import org.quarorio.ehcachedx.monitor.common.handler.ServerHandler;
import org.quarorio.ehcachedx.monitor.service.ServerService;
import org.quarorio.ehcachedx.org.mortbay.jetty.Server;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.HandlerList;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.ResourceHandler;
import org.quarorio.ehcachedx.org.mortbay.resource.Resource;
import org.quarorio.ehcachedx.org.mortbay.thread.QueuedThreadPool;
import org.quarorio.ehcachedx.org.mortbay.xml.XmlConfiguration;

public class MonitorDxService implements Service {
  private static final Logger   LOG = LoggerFactory.getLogger(MonitorDxService.class);
  /**
   * Either the configured address or, when that is null or empty, the textual IP address of the
   * local host.
   */
  private final String          address;
  private final String          probeName;
  /**
   * When true the server is created with address; otherwise null is passed to
   * DxService.createServer in start().
   */
  private final boolean         bindStrictly;

  /**
   * Location of a separate server; together with monitorPort it decides, through
   * requiresServerService(), whether this monitor creates its own ServerService.
   */
  private final String          monitorAddress;
  private final Integer         monitorPort;
  private final RedirectHandler redirectHandler;
  private final LicenseHandler  licenseHandler;
  private final LicenseService  licenseService;
  private final LifeCycleService lifeCycleService;
  private final GeneralService  generalService;
  /**
   * Both are null when a distinct server location is configured, and handlers for them are then
   * skipped in registerHandlers().
   */
  private final ProbeRegistrationService probeRegistrationService;
  private final ServerService    monitorService;
  private final String           jettyConfig;

  /**
   * Applied to the pool threads in start().
   */
  private boolean               daemon = false;
  /**
   * Null before start(), after stop() and after any failed start(), so start() may only proceed
   * while it is null.
   */
  private Server                httpServer;
  private Integer               port;
  /**
   * Created in registerHandlers() from the server's user realms, so it stays null until start()
   * has run.
   */
  private AuthenticationService authenticationService;

  /**
  * Construct a monitor instance for the given address and port.
  *
  * @param address The address of the monitor
  * @param port The port number
  * @throws UnknownHostException If the address is bad or no port is given
  */
  public MonitorDxService(String address, int port) throws UnknownHostException {
    // The int is boxed into Integer, so a port of 0 reaches the zero check and throws.
    this(new Config().address(address).port(port));
  }

  /**
  * Construct a monitor instance using the given configuration.
  *
  * @param config The configuration for this monitor
  * @throws UnknownHostException If the address is bad or no port is given
  */
  public MonitorDxService(Config config) throws UnknownHostException {
    probeName = config.getName();
    bindStrictly = config.isBindStrictly();

    licenseHandler = new LicenseHandler();
    Map<String, String> redirects = new HashMap<String, String>();
    redirects.put("/", "/monitor");
    redirectHandler = new RedirectHandler(redirects);
    generalService = new GeneralService(config.getSamplingHistory(), config.getSamplingSeconds());
    lifeCycleService = new LifeCycleService(this, licenseHandler);
    licenseService = new LicenseService();

    // Fails fast if no address is configured and the local host name cannot be resolved
    if (config.getAddress() != null && config.getAddress().length() != 0) {
      this.address = config.getAddress();
    }
    else {
      this.address = calculateHostAddress();
    }
    this.port = config.getPort();
    // Example: new Config().address("host").port(0) throws here, and so does a Config whose port
    // was never set (null).
    if (port == null || 0 == port) {
      throw new UnknownHostException("Must specify a port number in the monitor");
    }
    jettyConfig = config.getJettyConfig();

    monitorAddress = config.getServerAddress();
    monitorPort = config.getServerPort();

    // Runs only after address, port, monitorAddress and monitorPort are all assigned, because
    // requiresServerService() compares them. In this branch the license file is registered even
    // when it is null; in the else branch only a non-null file is.
    if (requiresServerService()) {
      licenseHandler.registerLicense(config.getLicenseFile());
      monitorService = new ServerService();
      probeRegistrationService = new ProbeRegistrationService(licenseHandler, monitorService);
    }
    else {
      if (config.getLicenseFile() != null) {
        licenseHandler.registerLicense(config.getLicenseFile());
      }
      monitorService = null;
      probeRegistrationService = null;
    }
  }


  public String getAddress() {
    return address;
  }

  public synchronized Integer getPort() {
    return port;
  }

  /**
   * InetAddress.getLocalHost() throws UnknownHostException when the local host name cannot be
   * resolved, which propagates out of the constructor.
   */
  private String calculateHostAddress() throws UnknownHostException {
    return InetAddress.getLocalHost().getHostAddress();
  }

  /**
  * Start the HTTP server of the monitor and wait until it is running.
  */
  public synchronized void start() throws DxException {
    if (httpServer != null) {
      // A second start() without stop() fails here, leaving the running server untouched.
      throw new DxException("The DX service has already been started beforehand.");
    }
         
    // Example: with bindStrictly false, address is ignored and null is passed together with the
    // port.
    httpServer = DxService.createServer(bindStrictly ? address : null, port);      
    if(jettyConfig !=null){
      // The stream is closed by try-with-resources. Any failure clears httpServer before
      // rethrowing, so a later start() is not blocked by the guard above.
      try (FileInputStream jettyConfigStream = new FileInputStream(jettyConfig)) {
        LOG.info("Applying jettyConfig from '" + jettyConfig + "'");
        new XmlConfiguration(jettyConfigStream).configure(httpServer);
      }catch( Exception e){
        httpServer = null;
        throw new  DxException("Loading Jetty configuration file: '" + jettyConfig +"'", e);
        
      }
    }
    //set the thread pool(/executor service)
  
    QueuedThreadPool threadPool = new QueuedThreadPool();
    // Example: with no monitorAddress set this is false, and the pool keeps its default maximum;
    // with an external server the pool is capped at 10 threads.
    if (!requiresServerService()) {
      // Limit the number of threads when no server service runs in this monitor
      threadPool.setMaxThreads(10);
    }
    threadPool.setDaemon(daemon);
    httpServer.setThreadPool(threadPool);
    // Jetty stops the server from a JVM shutdown hook.
    httpServer.setStopAtShutdown(true);
           
    // Handlers must be set before the server starts, and registerHandlers() needs httpServer to
    // read its user realms.
    registerHandlers();
    startHTTPListener();
  }
  
  private synchronized void startHTTPListener() throws DxException {
    try {
      httpServer.start();
      if (monitorService != null) {
        LOG.info("Started monitor at http://" + address + ":" + port + "/monitor");
      } else {
        LOG.info("Started monitor for " + address + ":" + port);
      }
      // Blocks the calling thread until isRunning() is true; an InterruptedException lands in the
      // catch below like any other start failure.
      waitUntilRunning();
    } catch (Exception e) {
      // The half-started server is stopped and cleared, so start() may be called again.
      try {
        httpServer.stop();
      } catch (Exception stopFailure) {
        // The stop failure is attached to the original exception so neither is lost.
        e.addSuppressed(stopFailure);
      }
      httpServer = null;
      throw new DxException("Unable to start DX service for address '"+address+"' and port '"+port+"'.",e);
    }
  }

  private synchronized void registerHandlers() {
    // Jetty's HandlerList tries each handler in insertion order until one handles the request: the
    // redirect from "/" to "/monitor" first, then classpath files under "content", then the REST
    // handlers.
    HandlerList handlers = new HandlerList();
    handlers.addHandler(redirectHandler);
    ResourceHandler resourceHandler = new DxResourceHandler();
    resourceHandler.setBaseResource(Resource.newClassPathResource("content"));
    handlers.addHandler(resourceHandler);
    
    // REST handler order decides which handler sees a request first; probe registration and the
    // server handler are present only when this monitor hosts the server service.
    RestHandlerList restHandlers = new RestHandlerList();
    if (probeRegistrationService != null) {
      restHandlers.addHandler(new RestHandler(probeRegistrationService));
    }
    restHandlers.addHandler(new RestHandler(generalService));
    restHandlers.addHandler(licenseHandler);
    restHandlers.addHandler(new RestHandler(licenseService));
    // Reads the realms after any XML configuration has been applied in start().
    authenticationService = new AuthenticationService(httpServer.getUserRealms());
    restHandlers.addHandler(new AuthenticationHandler(authenticationService));
    if (monitorService != null) {
      restHandlers.addHandler(new ServerHandler(monitorService));
    }
    restHandlers.addHandler(new RestHandler(lifeCycleService));
    handlers.addHandler(restHandlers);
    httpServer.setHandler(handlers);
  }

  private synchronized boolean usesExternalServer() {
    // True only when both server fields are set and the address or the port differs. Example:
    // monitorAddress "hostB" with this monitor at "hostA" and the same port gives true; Integer
    // values are compared with equals, not by reference.
    return (monitorAddress != null && monitorPort != null && (!monitorAddress.equals(address) || !monitorPort.equals(port)));
  }

  private synchronized boolean requiresServerService() {
    // Example: monitorAddress null gives true; monitorAddress equal to address and monitorPort
    // equal to port gives true; otherwise false.
    return (null == monitorAddress || null == monitorPort || (monitorAddress.equals(address) && monitorPort.equals(port)));
  }

  public void waitUntilRunning() throws InterruptedException {
    // Polls every 100 ms and keeps looping as long as the server does not report started.
    while (!isRunning()) {
      Thread.sleep(100);
    }
  }

  public synchronized boolean isRunning() {
    // False whenever no server exists, including before start() and after stop().
    if (null == httpServer) {
      return false;
    }
    return httpServer.isStarted();
  }

  /**
  * Stop the HTTP server of the monitor and its services.
  * Does nothing if the monitor has not been started.
  * @throws DxException If the HTTP server cannot be stopped
  */
  public synchronized void stop() throws DxException {
    // Does nothing unless a server exists, so repeated calls are harmless.
    if (httpServer != null) {
      try {
        httpServer.stop();
        LOG.info("Stopped monitor for " + address + ":" + port);
      } catch (Exception e) {
        // If stopping throws, httpServer is kept and the services below are not stopped.
        throw new DxException("Unable to stop the DX service.", e);
      }
      httpServer = null;
      // Services are stopped only after the HTTP server is down and the field cleared.
      lifeCycleService.stop();
      if (probeRegistrationService != null) {
        probeRegistrationService.stop();
      }
    }
  }

  /**
   * The handler that specifies the licensing within an application.
   * 
   * @return {@link LicenseHandler}
   */
  public LicenseHandler getLicenseHandler() {
    return this.licenseHandler;
  }

  /**
   * Mutable settings holder; each setter returns this so calls can be chained, and unset fields
   * stay null, false or 0.
   */
  public static class Config {
    private String  address;
    private Integer port;
    private String  name;
    private String  monitorAddress;
    private Integer monitorPort;
    private String  licenseFile;
    private boolean bindStrictly;
    private int     samplingHistory;
    private int     samplingSeconds;
    private String jettyConfig;

    public Config() {

    }

    /**
     * Routes every argument through its fluent setter, so both construction styles end in the same
     * state.
     */
    public Config(String address, Integer port, String name, String monitorAddress, Integer monitorPort,
        String licenseFile, boolean bindStrictly, int samplingHistory, int samplingSeconds, String jettyConfig) {
      address(address);
      port(port);
      name(name);
      monitorAddress(monitorAddress);
      monitorPort(monitorPort);
      licenseFile(licenseFile);
      bindStrictly(bindStrictly);
      samplingHistory(samplingHistory);
      samplingSeconds(samplingSeconds); 
      jettyConfig(jettyConfig);     
    }

    public Config address(String address) {
      this.address = address;
      return this;
    }

    public Config port(Integer port) {
      this.port = port;
      return this;
    }

    public Config name(String name) {
      this.name = name;
      return this;
    }

    public Config monitorAddress(String monitorAddress) {
      this.monitorAddress = monitorAddress;
      return this;
    }

    public Config monitorPort(Integer monitorPort) {
      this.monitorPort = monitorPort;
      return this;
    }

    public Config licenseFile(String licenseFile) {
      this.licenseFile = licenseFile;
      return this;
    }

    public Config bindStrictly(boolean bindStrictly) {
      this.bindStrictly = bindStrictly;
      return this;
    }

    public Config samplingHistory(int samplingHistory) {
      this.samplingHistory = samplingHistory;
      return this;
    }

    public Config samplingSeconds(int samplingSeconds) {
      this.samplingSeconds = samplingSeconds;
      return this;
    }

    public Config jettyConfig(String jettyConfig) {
      this.jettyConfig = jettyConfig;
      return this;
    }

    public String getAddress() {
      return address;
    }

    public Integer getPort() {
      return port;
    }

    public String getName() {
      return name;
    }

    /**
     * Returns the separate server address held in monitorAddress.
     */
    public String getServerAddress() {
      return monitorAddress;
    }

    public Integer getServerPort() {
      return monitorPort;
    }

    public String getLicenseFile() {
      return licenseFile;
    }

      /**
       *
       * @return The bindStrictly flag.
       */
    public boolean isBindStrictly() {
      return bindStrictly;
    }

      /**
       *
       * @return The history to keep when sampling.
       */
    public int getSamplingHistory() {
      return samplingHistory;
    }

    /**
     * 
     * @return The number of seconds to sample.
     */
    public int getSamplingSeconds() {
      return samplingSeconds;
    }

    /**
     * 
     * @return Jetty configuration file
     */
    public String getJettyConfig() {
       return jettyConfig;
    }
  }

  /**
   * Null when this monitor was configured with a distinct server address and port.
   */
  public ServerService getMonitorService() {
    return monitorService;
  }
}
