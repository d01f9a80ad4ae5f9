package org.quarorio.ehcachedx.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quarorio.ehcachedx.TestSupport;
import org.quarorio.ehcachedx.TestSupport.Reply;
import org.quarorio.ehcachedx.monitor.util.HttpUtils;
import org.quarorio.ehcachedx.monitor.util.PortUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * Probes inside real cache managers, loaded through ProbePeerListenerFactory on free ports.
 */
public class ProbeTest {

    private static int port;
    private static CacheManager cacheManager;

    @BeforeClass
    public static void startProbe() {
        System.setProperty("ehcachedx.sampling.seconds", "1");
        port = PortUtils.getFreePort();
        cacheManager = probe("probe-a", port, null);
    }

    @AfterClass
    public static void stopProbe() {
        cacheManager.shutdown();
    }

    static CacheManager probe(String name, int probePort, Integer serverPort) {
        String properties = "probeAddress=127.0.0.1, probePort=" + probePort + ", probeName=" + name
                + (serverPort == null ? "" : ", serverAddress=127.0.0.1, serverPort=" + serverPort);
        return TestSupport.cacheManager(name, ProbePeerListenerFactory.class.getName(), properties);
    }

    static String get(int port, String method) throws IOException {
        return TestSupport.body(port, "/monitor/" + method).trim();
    }

    @Test
    public void probeAnswersFromTheRunningCaches() throws Exception {
        assertEquals("orders\nusers", get(port, "probeGetCacheNames"));
        assertEquals("users-1\nusers-2\nusers-3", sorted(get(port, "probeGetCacheKeys?cache=users&count=3")));
        assertEquals("users-2", get(port, "probeGetCacheKeys?cache=users&count=3&query=2"));
        assertEquals("3", get(port, "probeGetCacheElementCount?cache=users"));
        assertTrue(get(port, "probeGetCacheConfigAllValues?cache=users").contains("maxElementsInMemory: 100"));
        assertTrue(get(port, "probeGetAllCachesConfigAllValues").contains("name: orders"));
        assertTrue(get(port, "probeGetCacheElementMetaDataAllValues?cache=users&key=users-1").contains("hitCount: 1"));
        TestSupport.waitUntil("a sample is taken", () -> get(port, "probeGetSampledStatisticAllValues?cache=users").contains("put: 3"));
        assertTrue(get(port, "probeGetSampledStatisticAllValues?cache=users").contains("hit: 1"));
        assertTrue(get(port, "probeGetSampledStatisticHistory?cache=users&name=put").startsWith("3"));
        assertEquals("None", get(port, "probeGetReplicationMode"));
        assertEquals("probe-a", get(port, "probeGetCacheManagerName"));
        assertEquals("STATUS_ALIVE", get(port, "probeGetCacheManagerStatus"));
        Properties properties = new Properties();
        properties.load(getClass().getResourceAsStream("/monitor.properties"));
        assertEquals(properties.getProperty("version"), get(port, "getVersion"));
    }

    @Test
    public void probeMethodsChangeTheCaches() throws Exception {
        int changedPort = PortUtils.getFreePort();
        CacheManager changed = probe("probe-changed", changedPort, null);
        try {
            assertEquals("removed", get(changedPort, "probeRemoveFromCache?cache=users&key=users-1"));
            assertEquals("key not found", get(changedPort, "probeRemoveFromCache?cache=users&key=users-1"));
            assertEquals("2", get(changedPort, "probeRemoveQueryFromCache?cache=users&query=users-"));
            assertEquals("0", get(changedPort, "probeGetCacheElementCount?cache=users"));
            assertEquals("ok", get(changedPort, "probeEvictExpiredElements?cache=orders"));
            assertEquals("3", get(changedPort, "probeGetCacheElementCount?cache=orders"));
            assertEquals("ok", get(changedPort, "probeRemoveAllFromCache?cache=orders"));
            assertEquals("0", get(changedPort, "probeGetCacheElementCount?cache=orders"));
            assertEquals("ok", get(changedPort, "probeFlushCache?cache=users"));
            assertEquals("0", get(changedPort, "probeGetCacheElementCount?cache=orders"));
        } finally {
            changed.shutdown();
        }
    }

    @Test
    public void withoutServerTheProbeIsItsOwnServer() throws Exception {
        assertTrue(get(port, "listProbes").contains("probeName: probe-a"));
        assertEquals("1", get(port, "countProbes"));
        assertEquals("orders\nusers", get(port, "getAggregatedCacheNames"));
        assertTrue(get(port, "getAggregatedCacheKeys?cache=orders&count=5").contains("key: orders-1"));
        assertTrue(get(port, "getAggregatedSampledStatisticValuesPerProbe?name=put").contains("cacheCount: 2"));
        assertTrue(get(port, "getAggregatedSampledStatisticValuesPerCache?name=put").contains("cacheManagerCount: 1"));
        assertTrue(get(port, "getAggregatedConfigValuesPerCache").contains("maxElementsInMemory: 100"));
        String proxied = get(port, "getCacheNames");
        assertTrue(proxied, proxied.contains("probeName: probe-a") && proxied.contains("response:\n        orders\n        users"));
        assertEquals(proxied, get(port, "getCacheNames?address=127.0.0.1&port=" + port));
        assertEquals("", get(port, "getCacheNames?address=127.0.0.1&port=1"));
    }

    @Test
    public void aProbeNamingAServerRegistersWithItAndAggregatesAdd() throws Exception {
        int serverPort = PortUtils.getFreePort();
        int remotePort = PortUtils.getFreePort();
        CacheManager server = probe("probe-server", serverPort, null);
        CacheManager remote = probe("probe-remote", remotePort, serverPort);
        try {
            String probes = get(serverPort, "listProbes");
            assertTrue(probes, probes.contains("probeName: probe-server") && probes.contains("probeName: probe-remote"));
            String proxied = get(serverPort, "getCacheManagerName");
            assertTrue(proxied, proxied.contains("response:\n        probe-server") && proxied.contains("response:\n        probe-remote"));
            assertTrue(get(serverPort, "getCacheManagerName?address=127.0.0.1&port=" + remotePort).contains("probe-remote"));
            assertFalse(get(serverPort, "getCacheManagerName?address=127.0.0.1&port=" + remotePort).contains("probe-server"));

            // Keys are taken probe after probe until the count is reached.
            assertEquals(4, occurrences(get(serverPort, "getAggregatedCacheKeys?cache=users&count=4"), "key: "));
            // Per cache, a statistic is summed over the probes; per probe, over its caches.
            TestSupport.waitUntil("both probes sampled", () -> get(serverPort, "getAggregatedSampledStatisticValuesPerCache?name=totalCount&cache=users")
                    .contains("cacheManagerCount: 2\n    sampledStatisticValues:\n        totalCount: 6"));
            TestSupport.waitUntil("per probe sums", () -> occurrences(get(serverPort, "getAggregatedSampledStatisticValuesPerProbe?name=totalCount"),
                    "cacheCount: 2\n        totalCount: 6") == 2);
        } finally {
            remote.shutdown();
            server.shutdown();
        }
    }

    @Test
    public void theServerKeepsProbesThatAnswerTheChallengeAndTheirErrors() throws Exception {
        final AtomicBoolean honest = new AtomicBoolean();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", PortUtils.getFreePort()), 0);
        fake.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.startsWith("/monitor/") ? "fake" : "missing";
            int status = path.startsWith("/monitor/") ? 200 : 404;
            if (path.endsWith("/checkProbe")) {
                body = honest.get() ? exchange.getRequestURI().getQuery().substring("challenge=".length()) : "wrong";
            } else if (path.endsWith("/probeGetAllCachesSampledStatisticValues")) {
                body = "<caches><cache><name>c</name><sampledStatisticValues><hit>many</hit></sampledStatisticValues></cache></caches>";
            } else if (path.endsWith("/probeGetCacheNames")) {
                body = "";
                status = 500;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        int serverPort = PortUtils.getFreePort();
        DxService server = new DxService("127.0.0.1", serverPort);
        server.setUserName("admin");
        server.setHashedPassword("5ebe2294ecd0e0f08eab7690d2a6ee69");
        server.start();
        String register = "/monitor/registerProbe?address=127.0.0.1&port=" + fake.getAddress().getPort();
        String credentials = "user=admin&password=5ebe2294ecd0e0f08eab7690d2a6ee69";
        try {
            Reply refused = TestSupport.get(serverPort, register);
            assertEquals(500, refused.status);
            assertFalse(refused.body, refused.body.contains("5ebe2294ecd0e0f08eab7690d2a6ee69"));
            assertEquals("0", get(serverPort, "countProbes?" + credentials));

            honest.set(true);
            assertTrue(TestSupport.body(serverPort, register).contains("5ebe2294ecd0e0f08eab7690d2a6ee69"));
            // Content the server can't read, and an error reply without a body, fail the call and
            // leave the probe registered.
            assertEquals(500, TestSupport.get(serverPort, "/monitor/getAggregatedSampledStatisticValuesPerProbe?name=hit&" + credentials).status);
            assertEquals(500, TestSupport.get(serverPort, "/monitor/getCacheNames?" + credentials).status);
            assertEquals("1", get(serverPort, "countProbes?" + credentials));
            assertNull(HttpUtils.getHttpConnectionContent("127.0.0.1", fake.getAddress().getPort(), "/missing"));
        } finally {
            server.stop();
            fake.stop(0);
        }
    }

    @Test
    public void shutdownFromTheLoopbackAddressStopsTheProbe() throws Exception {
        int stoppedPort = PortUtils.getFreePort();
        CacheManager stopped = probe("probe-stopped", stoppedPort, null);
        try {
            assertEquals("true", get(stoppedPort, "shutdown"));
            TestSupport.waitUntil("the probe stops", () -> {
                try {
                    get(stoppedPort, "getVersion");
                    return false;
                } catch (ConnectException e) {
                    return true;
                }
            });
        } finally {
            stopped.shutdown();
        }
    }

    @Test
    public void methodsAreRoutedByTheirPrefix() throws Exception {
        assertEquals(404, TestSupport.get(port, "/monitor/cacheNames").status);
        assertEquals(404, TestSupport.get(port, "/monitor/probeListProbes").status);
        assertTrue(get(port, "getCacheCount").contains("probeName: probe-a"));
        assertEquals("2", get(port, "probeGetCacheCount"));
    }

    @Test
    public void requiredParametersAndBadValuesAnswerAnError() throws Exception {
        Reply missing = TestSupport.get(port, "/monitor/probeGetCacheKeys?count=3");
        assertEquals(500, missing.status);
        assertTrue(missing.body, missing.body.contains("Required parameter 'cache'"));
        Reply zero = TestSupport.get(port, "/monitor/probeGetCacheKeys?cache=users&count=0");
        assertEquals(500, zero.status);
        assertTrue(zero.body, zero.body.contains("count needs to be positive"));
        assertEquals(500, TestSupport.get(port, "/monitor/getAggregatedSampledStatisticValuesPerCache").status);
    }

    @Test
    public void responsesRenderAsTextOrXml() throws Exception {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cacheNames>\n    <name>orders</name>\n    <name>users</name>\n</cacheNames>",
                get(port, "probeGetCacheNames?format=xml"));
        String text = get(port, "probeGetCacheConfigValues?cache=users&name=eternal&name=maxElementsInMemory&name=unknown");
        assertEquals("eternal: true\nmaxElementsInMemory: 100", text.trim());
        String xml = get(port, "probeGetCacheConfigValues?cache=users&name=eternal&format=XML");
        assertTrue(xml, xml.contains("<cacheConfigValues>\n    <eternal>true</eternal>\n</cacheConfigValues>"));
        assertEquals("true", get(port, "isRestApiActive"));
    }

    @Test
    public void theMethodListShowsPublicMethodsOnly() throws Exception {
        String list = get(port, "list");
        for (String method : new String[] { "probeGetCacheNames", "listProbes", "getAggregatedCacheKeys", "getVersion", "shutdown", "getCacheNames" }) {
            assertTrue(method, list.contains("/monitor/" + method + "\""));
        }
        for (String method : new String[] { "checkProbe", "registerProbe", "isLicensed", "isRestApiActive" }) {
            assertFalse(method, list.contains(method));
        }
    }

    static int occurrences(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String sorted(String lines) {
        String[] values = lines.split("\n");
        java.util.Arrays.sort(values);
        return String.join("\n", values);
    }
}
