package org.quarorio.ehcachedx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Helpers shared by the tests: HTTP calls on 127.0.0.1, cache managers with a peer listener, and
 * Java child processes on the test class path.
 */
public final class TestSupport {

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private TestSupport() {
    }

    public static Reply get(int port, String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        // Redirects are not followed, so a caller sees a 302 itself, as the monitor root sends
        // one.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so a 401 or 500 still
            // gives its body instead of an IOException. A connection with no stream gives an empty
            // body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // ISO-8859-1 maps every byte to one character, so any body decodes without error.
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            return new Reply(status, body);
        } finally {
            connection.disconnect();
        }
    }

    public static String body(int port, String pathAndQuery) throws IOException {
        return get(port, pathAndQuery).body;
    }

    /**
     * A cache manager with the caches "users" and "orders" and the given peer listener factory and
     * properties, each cache holding three entries with one hit and one miss.
     */
    public static CacheManager cacheManager(String name, String listenerFactory, String properties) {
        // The name, the factory class and the properties go into the XML as they are. They must
        // not hold quotes or angle brackets.
        String xml = "<ehcache updateCheck=\"false\" name=\"" + name + "\">"
                + "<cacheManagerPeerListenerFactory class=\"" + listenerFactory + "\" properties=\"" + properties + "\"/>"
                + "<defaultCache maxElementsInMemory=\"100\" eternal=\"true\" overflowToDisk=\"false\"/>"
                + "<cache name=\"users\" maxElementsInMemory=\"100\" eternal=\"true\" overflowToDisk=\"false\"/>"
                + "<cache name=\"orders\" maxElementsInMemory=\"100\" eternal=\"true\" overflowToDisk=\"false\"/>"
                + "</ehcache>";
        CacheManager cacheManager = new CacheManager(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Each named cache gets the keys cache-1 to cache-3. For "users" that is users-1, users-2
        // and users-3, then one hit on users-1 and one miss on users-missing.
        for (String cache : cacheManager.getCacheNames()) {
            for (int i = 1; i <= 3; i++) {
                cacheManager.getCache(cache).put(new Element(cache + "-" + i, "value " + i));
            }
            cacheManager.getCache(cache).get(cache + "-1");
            cacheManager.getCache(cache).get(cache + "-missing");
        }
        return cacheManager;
    }

    /**
     * Starts a Java process on this test's class path in the given folder, standard error merged.
     */
    public static Process java(File dir, String... mainClassAndArgs) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainClassAndArgs));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    /**
     * Waits for the process to end and returns what it printed; a process still running after a
     * minute is ended and fails the test.
     */
    public static String output(Process process) throws Exception {
        // The output is read to its end before the wait. That way a child that fills its pipe
        // cannot block. The minute counts only from the point the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("process did not end: " + output);
        }
        return output;
    }

    public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is polled every 100 ms for up to 20 seconds. It is called once more after
        // the deadline before the wait fails, and an exception it throws ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(100);
        }
    }
}
