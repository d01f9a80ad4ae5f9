package org.quarorio.ehcachedx.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.sf.ehcache.CacheManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.ehcachedx.TestSupport;
import org.quarorio.ehcachedx.TestSupport.Reply;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;
import org.quarorio.ehcachedx.javax.servlet.http.HttpServletResponse;
import org.quarorio.ehcachedx.monitor.handler.LicenseHandler;
import org.quarorio.ehcachedx.monitor.handler.RestHandlerList;
import org.quarorio.ehcachedx.monitor.monitor.util.UpdateChecker;
import org.quarorio.ehcachedx.monitor.service.AuthenticationService;
import org.quarorio.ehcachedx.monitor.util.PortUtils;
import org.quarorio.ehcachedx.org.mortbay.jetty.Server;
import org.quarorio.ehcachedx.org.mortbay.jetty.handler.AbstractHandler;

import com.sun.net.httpserver.HttpServer;

/**
 * The standalone monitor, started through Monitor's own command line on free ports, in process or
 * as a child process where it must end or exit.
 */
public class MonitorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own port.
     */
    private final int port = PortUtils.getFreePort();

    private boolean started;

    private void start(String... options) throws Exception {
        String[] args = new String[options.length + 5];
        System.arraycopy(new String[] { "start", "-i", "127.0.0.1", "-p", String.valueOf(port) }, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        Monitor.main(args);
        // This is set only when main returns without throwing, so the stop below runs only for a
        // started monitor.
        started = true;
    }

    @After
    public void stop() throws Exception {
        if (started) {
            Monitor.main(new String[] { "stop", "-i", "127.0.0.1", "-p", String.valueOf(port) });
            // The monitor counts as stopped only once its port refuses connections.
            TestSupport.waitUntil("the monitor stops", () -> !isServing(port));
        }
    }

    /**
     * Any HTTP answer, even 401 or 402, counts as serving. Only a refused connection does not.
     */
    private static boolean isServing(int port) throws Exception {
        try {
            TestSupport.get(port, "/monitor/getVersion");
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    private String get(String method) throws Exception {
        return ProbeTest.get(port, method);
    }

    @Test
    public void startServesTheIndexTheMethodsAndTheSettings() throws Exception {
        start("-s", "3", "-c", "40");
        Reply root = TestSupport.get(port, "/");
        assertEquals(302, root.status);
        assertTrue(TestSupport.get(port, "/monitor/").body.contains("<a href=\"list\">"));
        assertTrue(get("list").contains("/monitor/listProbes\""));
        assertEquals(ProbeTest.get(port, "getVersion"), new org.quarorio.ehcachedx.monitor.monitor.util.ProductInfo().getVersion());
        assertEquals("3", get("getSamplingSeconds"));
        assertEquals("40", get("getSamplingHistory"));
        assertEquals("true", get("isLicensed"));
        assertEquals(Monitor.Status.RUNNING, Monitor.getStatus());
    }

    @Test
    public void aConfigFileGivesTheSettingsAndTheCommandLineWins() throws Exception {
        File config = folder.newFile("monitor.properties");
        try (FileWriter out = new FileWriter(config)) {
            // The command line wins over this file: port=1 gives way to -p and sampling_seconds=4
            // to -s 6. sampling_history=50 comes from the file alone.
            out.write("address=127.0.0.1\nport=1\nsampling_seconds=4\nsampling_history=50\n");
        }
        start("-f", config.getPath(), "-s", "6");
        assertEquals("6", get("getSamplingSeconds"));
        assertEquals("50", get("getSamplingHistory"));
    }

    @Test
    public void probesRegisterAndAreServedThroughTheMonitor() throws Exception {
        start();
        int portA = PortUtils.getFreePort();
        int portB = PortUtils.getFreePort();
        CacheManager a = ProbeTest.probe("monitored-a", portA, port);
        CacheManager b = ProbeTest.probe("monitored-b", portB, port);
        try {
            String probes = get("listProbes");
            assertTrue(probes, probes.contains("probeName: monitored-a") && probes.contains("probeName: monitored-b"));
            assertEquals("orders\nusers", get("getAggregatedCacheNames"));
            // There are two probes, and each lists both caches.
            assertEquals(2, ProbeTest.occurrences(get("getCacheNames"), "response:\n        orders\n        users"));
            // Two probes each give their 3 keys, which makes 6.
            assertEquals(6, ProbeTest.occurrences(get("getCacheKeys?cache=users&count=3"), "users-"));
            String one = get("getCacheKeys?cache=users&count=3&address=127.0.0.1&port=" + portB);
            assertTrue(one, one.contains("monitored-b") && !one.contains("monitored-a"));
            assertEquals(2, ProbeTest.occurrences(get("getSampledStatisticAllValues?cache=users"), "probe:"));

            Reply error = TestSupport.get(port, "/monitor/getCacheKeys?cache=users&count=0");
            assertEquals(500, error.status);
            assertTrue(error.body, error.body.contains("count needs to be positive"));
            assertEquals("2", get("countProbes"));

            // Once a probe's cache manager shuts down, the count drops with no wait.
            b.shutdown();
            assertEquals("1", get("countProbes"));
            assertFalse(get("listProbes").contains("monitored-b"));
        } finally {
            a.shutdown();
            b.shutdown();
        }
    }

    @Test
    public void stopEndsTheMonitorProcessAndSaysSoWhenNoneRuns() throws Exception {
        // The monitor runs as a child process so that stopping it ends that process, not the test
        // JVM.
        Process monitor = TestSupport.java(folder.getRoot(), Monitor.class.getName(), "start", "-i", "127.0.0.1", "-p", String.valueOf(port));
        try {
            TestSupport.waitUntil("the monitor serves", () -> isServing(port));
            TestSupport.output(TestSupport.java(folder.getRoot(), Monitor.class.getName(), "stop", "-i", "127.0.0.1", "-p", String.valueOf(port)));
            assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // destroyForcibly in finally ends a monitor that did not stop.
            monitor.destroyForcibly();
        }
        // A stop with no monitor running prints that it could not shut the server down.
        String output = TestSupport.output(TestSupport.java(folder.getRoot(), Monitor.class.getName(), "stop", "-i", "127.0.0.1", "-p", String.valueOf(port)));
        assertTrue(output, output.contains("Couldn't shut server down at 127.0.0.1:" + port));
    }

    @Test
    public void helpBannersForNoArgumentsHelpUnknownCommandsAndMissingValues() throws Exception {
        // The calls and banners pair up by index. Each call exits with 0, even for an unknown
        // command or a missing value.
        String[][] calls = { {}, { "-h" }, { "restart" }, { "start", "-p" } };
        String[] banners = { "Usage: (START|STOP) [-l <license file location>]", "Command line arguments: [-l", "Usage: (START|STOP)", "Command line arguments: [-l" };
        for (int i = 0; i < calls.length; i++) {
            String[] command = new String[calls[i].length + 1];
            command[0] = Monitor.class.getName();
            System.arraycopy(calls[i], 0, command, 1, calls[i].length);
            Process process = TestSupport.java(folder.getRoot(), command);
            String output = TestSupport.output(process);
            assertTrue(output, output.contains(banners[i]));
            assertEquals(0, process.exitValue());
        }
    }

    @Test
    public void aJettyRealmSecuresTheMethodsAfterTheAuthenticationHandler() throws Exception {
        // The child runs in the folder above user.dir, because the realm path below is resolved
        // from the working folder.
        File projectRoot = new File(System.getProperty("user.dir")).getParentFile();
        Process monitor = TestSupport.java(projectRoot, Monitor.class.getName(), "start", "-i", "127.0.0.1", "-p", String.valueOf(port), "-j", "examples/jetty-realm.xml");
        try {
            TestSupport.waitUntil("the monitor serves", () -> isServing(port));
            // getVersion answers without credentials, while countProbes needs them, passed as user
            // and password query parameters.
            assertEquals(200, TestSupport.get(port, "/monitor/getVersion").status);
            assertEquals(401, TestSupport.get(port, "/monitor/countProbes").status);
            assertEquals(401, TestSupport.get(port, "/monitor/countProbes?user=admin&password=wrong").status);
            assertEquals("0", TestSupport.body(port, "/monitor/countProbes?user=admin&password=admin-secret"));
            TestSupport.output(TestSupport.java(projectRoot, Monitor.class.getName(), "stop", "-i", "127.0.0.1", "-p", String.valueOf(port)));
            // A stop without credentials leaves the secured monitor running.
            assertTrue(isServing(port));
            TestSupport.output(TestSupport.java(projectRoot, Monitor.class.getName(), "stop", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "admin", "-w", "admin-secret"));
            assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));
        } finally {
            monitor.destroyForcibly();
        }
    }

    @Test
    public void theUpdateCheckLogsNewerUpToDateOrFailure() throws Exception {
        // The array lets the test change the reply while the service runs.
        final String[] newest = { "99.0.0" };
        final AtomicInteger requests = new AtomicInteger();
        HttpServer updateService = HttpServer.create(new InetSocketAddress("127.0.0.1", PortUtils.getFreePort()), 0);
        updateService.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = newest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updateService.start();
        StringBuilder log = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records may be published from the checker's thread while the test reads the log,
                // so access is synchronized.
                synchronized (log) {
                    log.append(record.getMessage()).append('\n');
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(UpdateChecker.class.getName());
        logger.addHandler(handler);
        try {
            // Before the property is set, the checker does not reach this local service.
            new UpdateChecker("DevOnly").run();
            assertEquals(0, requests.get());

            // The property is set before start, so the check made at start uses the local service.
            System.setProperty(UpdateChecker.PROPERTY_UPDATE_CHECK_URL, "http://127.0.0.1:" + updateService.getAddress().getPort() + "/check");
            start();
            TestSupport.waitUntil("the check at start logs", () -> log.toString().contains("A newer version of Ehcache Monitor is available: 99.0.0"));

            newest[0] = new org.quarorio.ehcachedx.monitor.monitor.util.ProductInfo().getVersion();
            new UpdateChecker("DevOnly").run();
            assertTrue(log.toString(), log.toString().contains("is up to date"));

            // With the service gone the check logs a failure, and the monitor keeps serving.
            updateService.stop(0);
            new UpdateChecker("DevOnly").run();
            assertTrue(log.toString(), log.toString().contains("failed"));
            assertTrue(isServing(port));
        } finally {
            // The property and the handler are removed so that later tests are not affected.
            System.clearProperty(UpdateChecker.PROPERTY_UPDATE_CHECK_URL);
            logger.removeHandler(handler);
            updateService.stop(0);
        }
    }

    @Test
    public void authenticationAcceptsOnlyTheGivenUserAndHash() {
        // With no user and no password set, any credentials are accepted, even none.
        AuthenticationService open = new AuthenticationService(null, null);
        assertTrue(open.authenticate(null, null, null));
        // The stored value is compared with what is supplied as it stands: the hash itself is
        // accepted and any other text is refused.
        AuthenticationService secured = new AuthenticationService("admin", "5ebe2294ecd0e0f08eab7690d2a6ee69");
        assertTrue(secured.authenticate("admin", "5ebe2294ecd0e0f08eab7690d2a6ee69", null));
        assertFalse(secured.authenticate("admin", "secret", null));
        assertFalse(secured.authenticate(null, null, null));
        secured.setPassword("other");
        assertTrue(secured.authenticate("admin", "other", null));
    }

    @Test
    public void theMethodListAnswersWithoutItsChildHandlers() throws Exception {
        final AtomicInteger childCalls = new AtomicInteger();
        // The list handler answers /monitor/list itself and never calls its children.
        RestHandlerList handlers = new RestHandlerList();
        handlers.addHandler(new AbstractHandler() {
            @Override
            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) {
                childCalls.incrementAndGet();
            }
        });
        Server server = DxService.createServer("127.0.0.1", port);
        server.setHandler(handlers);
        server.start();
        try {
            assertEquals(200, TestSupport.get(port, "/monitor/list").status);
            assertEquals(0, childCalls.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theLicenseHandlerAnswers402UntilTheMonitorCapabilityIsAllowed() throws Exception {
        LicenseHandler licenseHandler = new LicenseHandler();
        Server server = DxService.createServer("127.0.0.1", port);
        server.setHandler(licenseHandler);
        server.start();
        try {
            // The handler answers 402 first. After registerLicense(null), hasLicense stays false,
            // yet requests pass on and get 404, as no handler follows.
            assertEquals(402, TestSupport.get(port, "/monitor/getVersion").status);
            licenseHandler.registerLicense(null);
            assertFalse(licenseHandler.hasLicense());
            assertEquals(404, TestSupport.get(port, "/monitor/getVersion").status);
        } finally {
            server.stop();
        }
    }
}
