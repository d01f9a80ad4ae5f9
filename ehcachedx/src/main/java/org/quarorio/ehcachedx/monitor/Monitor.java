/*
 * Parses command-line options, optionally merged with a properties file, into a Configuration and
 * runs the START or STOP command named by the first argument. START builds and starts a
 * MonitorDxService, marks the status RUNNING and schedules a weekly update check on a daemon
 * timer. STOP asks an instance at the configured address and port to shut down over REST, marks
 * STOPPED and clears every parsed option. State is held in statics (the singleton, the status, the
 * service in Command and each Argument's value), so Argument.parse must run before any option is
 * read.
 */
package org.quarorio.ehcachedx.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.monitor.monitor.MonitorDxService;
import org.quarorio.ehcachedx.monitor.monitor.util.UpdateChecker;
import org.quarorio.ehcachedx.monitor.util.RestProxy;

public class Monitor {

  private static final Logger LOG = LoggerFactory.getLogger(Monitor.class);

  /**
   * Seven days in milliseconds: 86,400,000 × 7 = 604,800,000.
   */
  private static final long EVERY_WEEK = 86400000l * 7l;

  /**
   * Assigned only by main and set back to null by stop, so getInstance returns null before main
   * runs or after a stop.
   */
  private static Monitor monitor;
  private Configuration configuration;
  /**
   * Volatile so that a status written while a command runs is seen by threads that call getStatus.
   */
  private static volatile Status status;

  /**
   * Uses the configuration that main stored; configuration is assigned nowhere else.
   */
  public void start() throws Exception {
    Command.START.execute(this.configuration);
  }

  public void stop() throws Exception {
    Command.STOP.execute(this.configuration);
    // The singleton is cleared even when the shutdown request reports failure, because STOP
    // returns false rather than throwing.
    monitor = null;
  }
  
  public static Monitor getInstance() {
    return monitor;
  }

  public static void main(String[] args) throws Exception {
    monitor = new Monitor();
    status = Status.NOT_STARTED;
    // With no arguments the short banner is printed, and System.exit means the code below never
    // runs.
    if (args.length == 0) {
      printHelpBannerAndExit(true);
    }

    boolean printHelpAndExit;
    boolean fullUsageBanner = false;

    Configuration config;
    try {
      config = createConfiguration(args);
      monitor.configuration = config;

      // HELP is set either by -h/--help or by parse when an option that needs a value has none.
      printHelpAndExit = Argument.HELP.isSpecified();
      if (!printHelpAndExit) {
        // The first argument must name a command, so "start -p 9000" runs START while "-p 9000
        // start" throws IllegalArgumentException from valueOf. A bad number such as "-p abc" also
        // lands in the catch, since NumberFormatException is an IllegalArgumentException.
        Command.valueOf(args[0].toUpperCase()).execute(monitor.configuration);
      }
    } catch (IllegalArgumentException e) {
      LOG.info("Illegal Argument: " + e.getMessage());
      printHelpAndExit = true;
      fullUsageBanner = true;
    }

    if (printHelpAndExit) {
      printHelpBannerAndExit(fullUsageBanner);
    }
  }

  /**
   * Builds the options part from the Argument table, e.g. " [-p <host port>]" for a value option
   * and " [-h]" for the flag, then always exits with status 0.
   */
  private static void printHelpBannerAndExit(boolean full) {
    StringBuilder sb = new StringBuilder();
    if (full) {
      sb.append("Usage: (START|STOP)");
    } else {
      sb.append("Command line arguments:");
    }
    for (Argument argument : Argument.values()) {
      sb.append(" [").append('-').append(argument.getArg());
      if (argument.hasParam) {
        sb.append(" <").append(argument.getDescription()).append(">");
      }
      sb.append("]");
    }
    System.out.println(sb.toString());
    System.exit(0);
  }

  private static Configuration createConfiguration(String[] args) throws IOException {
    return new Configuration(loadPropertiesFromConfigurationAndCommandLine(args));
  }
  
  private static Properties loadPropertiesFromConfigurationAndCommandLine(String[] args) throws IOException  {
    Properties properties = new Properties();
    // Fills the static Argument values; everything below reads them.
    Argument.parse(args);

    // Load properties from the configuration file first, then override with anything given on the command-line
    if (Argument.CONFIG.isSpecified()) {
      String configFileName = Argument.CONFIG.getValue();
      File file = new File(configFileName);
      // A missing path or a directory is only logged, and loading goes on without the file.
      if (file.exists() && file.isFile()) {
        LOG.info("Loading properties from config file " + file.getCanonicalPath());
        try (FileInputStream in = new FileInputStream(file)) {
          properties.load(in);
        }
      } else {
        LOG.info("Configuration file " + configFileName + " specified but the file does not exist. Continuing without configuration file");
      }
    } else {
      LOG.info("No configuration file '-" + Argument.CONFIG.getArg() + "' specified. Configuring from command line options and defaults.");
    }
    
    for (Argument argument : Argument.values()) {
      if (argument.isSpecified()) {
        // Keys are lower-case enum names, so PORT maps to "port" and the file must use the same
        // keys; a non-null previous value means the file also set it and the command line wins.
        if (properties.put(argument.key(), argument.getValue()) != null) {
          LOG.info("Overriding property " + argument.key() + " specified in the configuration file with " + argument.getValue());
        }
      }
    }
    return properties;
  }

  public static Status getStatus() {
    return status;
  }
  
  public MonitorDxService getMonitorDXService() {
    return Command.getService();
  }
  
  /**
   * Typed settings read from the merged properties, where a blank value counts as absent. The two
   * sampling fields are filled by helper methods after the final fields.
   */
  public static class Configuration {
    private final String licenseLocation;
    private final int port;
    private final String jettyConfig;
    private final boolean bindStrictly;
    private final String address;
    private final String userName;
    private final String hashedPassword;
    private int samplingHistory;
    private int samplingSeconds;
    public static final String DEFAULT_PORT = "9889";
    public static final int DEFAULT_SAMPLING_SECONDS = 10;
    public static final int DEFAULT_SAMPLING_HISTORY = 500;
    
    private Configuration(Properties props) throws UnknownHostException {

      this.licenseLocation = getProperty(props, Argument.LICENSE_FILE.key());

      // With no address the local host's IP is used and binding is not strict; an explicit address
      // turns strict binding on. getLocalHost may throw UnknownHostException.
      String addressCandidate = getProperty(props, Argument.ADDRESS.key());
      if (addressCandidate == null) {
        this.address = InetAddress.getLocalHost().getHostAddress();
        this.bindStrictly = false;
      } else {
        this.address = addressCandidate;
        this.bindStrictly = true;
      }

      // Read without the trimming helper: an absent key gives 9889, while a non-numeric value
      // throws NumberFormatException, which main treats as an illegal argument.
      this.port = Integer.parseInt(props.getProperty(Argument.PORT.key(), DEFAULT_PORT));
      this.jettyConfig = getProperty(props, Argument.JETTY_CONFIG.key());
      this.userName = getProperty(props, Argument.USER.key());
      this.hashedPassword = getProperty(props, Argument.PASSWORD.key());

      determineSamplingHistory(props);
      determineSamplingSeconds(props);
    }

    /**
     * "-c 200" gives 200, while an absent or blank value gives 500. Any other text throws
     * NumberFormatException.
     */
    private void determineSamplingHistory(Properties props) {
      String samplingHistoryCandidate = getProperty(props, Argument.SAMPLING_HISTORY.key());
      if (samplingHistoryCandidate == null) {
        this.samplingHistory = DEFAULT_SAMPLING_HISTORY;
      } else {
        this.samplingHistory = Integer.parseInt(samplingHistoryCandidate);
      }
      LOG.info("History will hold " + this.samplingHistory + " observations.");
    }
    
    /**
     * Same pattern as the history: an absent or blank value gives 10 seconds.
     */
    private void determineSamplingSeconds(Properties props) {
      String samplingSecondsCandidate = getProperty(props, Argument.SAMPLING_SECONDS.key());
      if (samplingSecondsCandidate == null) {
        this.samplingSeconds = DEFAULT_SAMPLING_SECONDS;
      } else {
        this.samplingSeconds = Integer.parseInt(samplingSecondsCandidate);
      }
      LOG.info("Sampling will be done every " + this.samplingSeconds + " seconds.");
    }
    
    public String getLicenseLocation() {
      return this.licenseLocation;
    }

    public int getPort() {
      return this.port;
    }

    public String getJettyConfig() {
      return this.jettyConfig;
    }

    public boolean isBindStrictly() {
      return this.bindStrictly;
    }

    public String getAddress() {
      return this.address;
    }

    public String getUserName() {
      return this.userName;
    }

    public String getHashedPassword() {
      return this.hashedPassword;
    }

    /**
     * True only when both the user name and the hashed password are non-empty.
     */
    public boolean isSecureServer() {
      return this.userName != null && this.userName.length() > 0 && this.hashedPassword != null && this.hashedPassword.length() > 0;
    }

    /**
     * Trims the value and maps missing or whitespace-only text to null, e.g. "  42 " gives "42"
     * and "   " gives null.
     */
    private String getProperty(Properties props, String key) {
      String value = props.getProperty(key);
      return value != null && value.trim().length() > 0 ? value.trim() : null;
    }

    public int getSamplingHistory() {
      return this.samplingHistory;
    }

    public int getSamplingSeconds() {
      return this.samplingSeconds;
    }
  }

  public static enum Status {
    NOT_STARTED,
    RUNNING,
    STOPPED;
  }

  /**
   * Each constant pairs a one-letter option, a long option, a description and whether it takes a
   * value. The parsed value lives in the constant itself, so it is shared across the whole JVM
   * until STOP clears it.
   */
  private static enum Argument {
    LICENSE_FILE('l', "license_file", "license file location"),
    ADDRESS('i', "ip", "host ip"),
    PORT('p', "port", "host port"),
    CONFIG('f', "config", "config file location"),
    USER('u', "user", "user name"),
    PASSWORD('w', "password", "password"),
    JETTY_CONFIG('j', "jetty_config", "Jetty configuration"),
    SAMPLING_HISTORY('c', "sampling_history", "The number of samples to hold in memory. This provides history."),
    SAMPLING_SECONDS('s', "sampling_seconds", "The time interval between samples of the probes"),
    HELP('h', "help", "this help message", false);

    private final static char ARG_PREFIX = '-';
    private final char arg;
    private final String longArg;
    private final String description;
    private final boolean hasParam;
    /**
     * Null means the option was not given; flags store "true".
     */
    private String value;

    private Argument(char arg, String longArg, String desc) {
      this(arg, longArg, desc, true);
    }

    private Argument(char arg, String longArg, String desc, boolean hasParam) {
      this.arg = arg;
      this.longArg = longArg;
      this.description = desc;
      this.hasParam = hasParam;
    }

    public char getArg() {
      return this.arg;
    }

    public String getValue() {
      return this.value;
    }

    /**
     * Tokens not starting with '-' are skipped, which is how the command word passes through.
     * "--port 9000" is matched by long name and "-p 9000" by the second character only. Unknown
     * options are ignored. A value option followed by nothing or by a token beginning with '-'
     * sets HELP, e.g. "start -p" ends in the help banner.
     */
    public static void parse(String... args) {
      int n = args.length;
      for (int i = 0; i < n; i++) {
        String arg = args[i];
        if (arg.charAt(0) == ARG_PREFIX) {
          Argument argument;
          if (arg.charAt(1) == ARG_PREFIX) {
            argument = Argument.valueFromLongName(arg.substring(2));
          } else {
            argument = Argument.valueFromName(arg.charAt(1));
          }

          if (argument != null) {
            if (!argument.hasParam) {
              argument.value = "true";
            } else {
              // A value can never begin with '-', so negative numbers are read as missing values.
              if (n > i + 1 && !args[i + 1].startsWith("-")) {
                // Pre-increment consumes the value so the loop does not examine it as an option.
                argument.value = args[++i];
              } else {
                HELP.value = "true";
              }
            }
          }
        }
      }
    }

    /**
     * Linear search; null for an unknown name makes parse skip the token.
     */
    private static Argument valueFromLongName(String longName) {
      Argument arg = null;
      for (Argument argument : Argument.values()) {
        if (argument.longArg.equals(longName)) {
          arg = argument;
          break;
        }
      }
      return arg;
    }

    public static Argument valueFromName(char name) {
      Argument arg = null;
      for (Argument argument : Argument.values()) {
        if (argument.getArg() == name) {
          arg = argument;
          break;
        }
      }
      return arg;
    }

    /**
     * The property key comes from the constant name, not the long option: ADDRESS gives "address"
     * although its long option is "--ip".
     */
    public String key() {
      return name().toLowerCase();
    }

    public String getDescription() {
      return this.description;
    }

    public boolean isSpecified() {
      return this.value != null;
    }
  }

  private static enum Command {
    START() {

      @Override
      protected boolean execute(Configuration configuration) throws DxException, UnknownHostException {
        String address = configuration.getAddress();
        int port = configuration.getPort();
        // Built from the configuration with address and port passed twice; the user name and
        // password are not passed.
        service = new MonitorDxService(
        new MonitorDxService.Config(
                address,
                Integer.valueOf(port),
                "Monitor",
                address,
                Integer.valueOf(port),
                configuration.getLicenseLocation(),
                configuration.isBindStrictly(),
                configuration.getSamplingHistory(),
                configuration.getSamplingSeconds(),
                configuration.getJettyConfig()));

        // If start throws, the status stays unchanged and no timer is created; the license type is
        // read from the service only after it has started.
        service.start();
        startUpdateChecker(service.getLicenseHandler().getLicenseType());
        status = Status.RUNNING;
        return true;
      }
    },
    STOP {

      @Override
      protected boolean execute(Configuration configuration) throws IOException {
        boolean success = false;
        String address = configuration.getAddress();
        int port = configuration.getPort();
        String userName = configuration.getUserName();
        String hashedPassword = configuration.getHashedPassword();
        try {
          // A ConnectException, when nothing is listening, is swallowed and leaves success false;
          // the finally block prints the failure message, which also happens if another
          // IOException propagates.
          success = RestProxy.shutdown(address, port, userName, hashedPassword);
        } catch (ConnectException e) {
          // noop, handled below
        } finally {
          if (!success) {
            System.err.println("Couldn't shut server down at " + address + ":" + port
                               + "! Are you sure there is a EhCache DX Monitor instance running there?");
          }
        }
        // Reached whenever no exception escapes, so the status becomes STOPPED even when shutdown
        // failed.
        status = Status.STOPPED;
        // Clears every parsed value so that a later parse in the same JVM starts empty.
        for (Argument argument : Argument.values()) {
          argument.value = null;
        }
        return success;
      }
    };

    /**
     * Set only by START and not cleared by STOP.
     */
    private static MonitorDxService service;

    public static MonitorDxService getService() {
      return service;
    }

    abstract protected boolean execute(Configuration configuration) throws Exception;

    /**
     * A daemon timer does not keep the JVM alive; the first check runs after 1 ms, then at a fixed
     * rate every seven days.
     */
    private static void startUpdateChecker(String licenseType) {
      UpdateChecker updateChecker = new UpdateChecker(licenseType);
      Timer daemonTimer = new Timer(true);
      daemonTimer.scheduleAtFixedRate(updateChecker, 1, EVERY_WEEK);
    }
  }
}
