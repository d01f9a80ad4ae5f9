package org.quarorio.ehcachedx.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;

import net.sf.ehcache.CacheManager;

import org.junit.Test;
import org.quarorio.ehcachedx.TestSupport;
import org.quarorio.ehcachedx.TestSupport.Reply;
import org.quarorio.ehcachedx.dashboard.service.GeneralService;
import org.quarorio.ehcachedx.monitor.util.PortUtils;

/**
 * The dashboard master and its clients inside real cache managers, on free ports.
 */
public class DashboardTest {

    private static String get(int port, String method) throws Exception {
        return TestSupport.body(port, "/dashboard/" + method).trim();
    }

    private static CacheManager client(String name, int port, Integer masterPort) {
        // Without a master port no master properties are given, and the listener acts as its own
        // master.
        String properties = "dashboardAddress=127.0.0.1, dashboardPort=" + port + ", dashboardName=" + name
                + (masterPort == null ? "" : ", dashboardMasterAddress=127.0.0.1, dashboardMasterPort=" + masterPort);
        return TestSupport.cacheManager(name, DashboardPeerListenerFactory.class.getName(), properties);
    }

    @Test
    public void standaloneServerServesUntilEnter() throws Exception {
        int port = PortUtils.getFreePort();
        // System.in is replaced by a pipe so the test can press Enter. The original is restored in
        // finally even if the server never ends.
        InputStream stdin = System.in;
        PipedOutputStream enter = new PipedOutputStream();
        System.setIn(new PipedInputStream(enter));
        Thread server = new Thread(() -> {
            try {
                StandaloneServer.main(new String[] { String.valueOf(port) });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            server.start();
            // A ConnectException only means the server is not listening yet. Any other failure
            // ends the wait.
            TestSupport.waitUntil("the master serves", () -> {
                try {
                    return "0".equals(get(port, "countClients"));
                } catch (ConnectException e) {
                    return false;
                }
            });
            String list = get(port, "list");
            assertTrue(list, list.contains("/dashboard/listClients\"") && list.contains("getCacheKeys( cache, count, [address], [port] )"));
            // The expected value is the sampling property of this JVM, or 7 when it is unset.
            assertEquals(System.getProperty(GeneralService.PROPERTY_SAMPLING_SECONDS, "7"), get(port, "getSamplingSeconds"));
            assertEquals("true", get(port, "isRestApiActive"));
            enter.write('\n');
            enter.flush();
            // The join waits at most 20 seconds, so the assertion below fails if Enter did not end
            // the server.
            server.join(20000);
            assertFalse(server.isAlive());
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    public void aClientRegistersWithTheMasterAndIsServedThroughIt() throws Exception {
        int masterPort = PortUtils.getFreePort();
        int clientPort = PortUtils.getFreePort();
        DashboardServer master = new DashboardServer("127.0.0.1", masterPort);
        master.start();
        CacheManager client = client("dash-a", clientPort, masterPort);
        try {
            assertTrue(get(masterPort, "listClients").contains("name: dash-a\n    address: 127.0.0.1\n    port: " + clientPort));
            assertEquals("1", get(masterPort, "countClients"));
            // Names from all clients come back sorted, one per line.
            assertEquals("orders\nusers", get(masterPort, "getAggregatedCacheNames"));
            assertTrue(get(masterPort, "getAggregatedSampledStatisticValues?name=put&name=hit").contains("cacheCount: 2"));
            String names = get(masterPort, "getCacheNames");
            assertTrue(names, names.contains("name: dash-a\n    response:\n        orders\n        users"));
            assertEquals(names, get(masterPort, "getCacheNames?address=127.0.0.1&port=" + clientPort));
            // An address and port that name no registered client give an empty answer, not an
            // error.
            assertEquals("", get(masterPort, "getCacheNames?address=127.0.0.1&port=1"));
            // Five keys are asked of a cache holding three, and all three come back. Splitting on
            // "users-" gives 4 parts, hence the minus one.
            assertEquals(3, get(masterPort, "getCacheKeys?cache=users&count=5").split("users-").length - 1);
            // A count of zero is refused with a 500 whose body carries the reason.
            Reply error = TestSupport.get(masterPort, "/dashboard/getCacheKeys?cache=users&count=0");
            assertEquals(500, error.status);
            assertTrue(error.body, error.body.contains("count needs to be positive"));

            assertEquals("orders\nusers", get(clientPort, "getCacheNames"));
            assertEquals(2, get(clientPort, "getCacheKeys?cache=users&count=2").split("\n").length);
            assertTrue(get(clientPort, "getCacheConfigAllValues?cache=users").contains("eternal: true"));
            // Samples are taken on the sampling period, so the put count shows only after a wait.
            TestSupport.waitUntil("a sample", () -> get(clientPort, "getSampledStatisticAllValues?cache=users").contains("put: 3"));
            assertEquals("removed", get(clientPort, "removeFromCache?cache=users&key=users-1"));
            // The second removal of the same key reports the key as missing rather than failing.
            assertEquals("key not found", get(clientPort, "removeFromCache?cache=users&key=users-1"));
        } finally {
            client.shutdown();
            master.stop();
        }
    }

    @Test
    public void withoutMasterTheListenerIsItsOwnMaster() throws Exception {
        int port = PortUtils.getFreePort();
        CacheManager self = client("dash-self", port, null);
        try {
            assertTrue(get(port, "listClients").contains("name: dash-self\n    address: 127.0.0.1\n    port: " + port));
            assertEquals("orders\nusers", get(port, "getAggregatedCacheNames"));
        } finally {
            self.shutdown();
        }
    }
}
