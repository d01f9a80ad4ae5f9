package org.quarorio.ehcachedx.dashboard;

import java.net.InetAddress;
import java.util.Scanner;

/**
 * <p/>
 * Extremely simple standalone server class that can start up a dashboard server on the given port.
 *
 */
public class StandaloneServer {

    public static void main(String[] args) throws Exception {
        // Only the first argument, the port, is read; a missing argument throws
        // ArrayIndexOutOfBoundsException.
        String address = InetAddress.getLocalHost().getHostAddress();
        int port = Integer.parseInt(args[0]);
        DashboardServer server = new DashboardServer(address, port);

        // The finally block stops the server even if start or reading input fails.
        try {
            server.start();
            System.out.println("Press enter to stop");
            Scanner in = new Scanner(System.in);
            in.nextLine();
            in.close();
        } finally {
            server.stop();
        }
    }

}
