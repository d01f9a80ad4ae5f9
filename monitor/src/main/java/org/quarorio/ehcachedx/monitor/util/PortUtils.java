package org.quarorio.ehcachedx.monitor.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds TCP/IP ports to listen on.
 */
public abstract class PortUtils {

    /**
     * A port that was free when asked for: the one the system assigns to a socket bound to port 0.
     */
    public static int getFreePort() {
        // The socket closes on return, so the port is free again, but another process may take it
        // before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No free TCP/IP port found", e);
        }
    }
}
